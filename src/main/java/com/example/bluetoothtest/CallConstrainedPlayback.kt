/*
 * Device policy effect whose description lists the affected transports via label.
 */
package com.example.bluetoothtest

data class CallConstrainedPlayback(
    val transports: Set<BluetoothTransportOption>,
) : DevicePolicyEffect {
    override fun describe(): String = "constrained call playback profile on ${label(transports)}"
}
