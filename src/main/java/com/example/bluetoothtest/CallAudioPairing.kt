/*
 * Policy effect asking for call audio packets to be batched on the given transports.
 */
package com.example.bluetoothtest

data class CallAudioPairing(
    val transports: Set<BluetoothTransportOption>
) : DevicePolicyEffect {
    override fun describe(): String =
        "batch call audio packets on ${label(transports)}"
}
