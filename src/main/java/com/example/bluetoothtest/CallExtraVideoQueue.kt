/*
 * A device policy effect that adds call video decode-queue frames on the given transports.
 */
package com.example.bluetoothtest

data class CallExtraVideoQueue(
    val transports: Set<BluetoothTransportOption>,
    val frames: Int,
) : DevicePolicyEffect {
    override fun describe(): String = "+$frames call video decode-queue frames on ${label(transports)}"
}
