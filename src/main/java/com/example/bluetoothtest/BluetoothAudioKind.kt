/*
 * Lists the kinds of Bluetooth audio output that BluetoothAudioCoexistence.classifyOutputType maps
 * device types to, each with a lowercase label.
 */
package com.example.bluetoothtest

enum class BluetoothAudioKind(
    val label: String,
) {
    A2DP("a2dp"),
    SCO("sco"),
    /**
     * Covers the BLE headset, BLE speaker and BLE broadcast output types.
     */
    LE_AUDIO("le_audio"),
    HEARING_AID("hearing_aid"),
}
