/*
 * Policy effect that records an advertised call bitrate cap in kbps for a set of transports.
 */
package com.example.bluetoothtest

data class CallAdvertisedMaxBitrate(
    val transports: Set<BluetoothTransportOption>,
    val kbps: Int
) : DevicePolicyEffect {
    override fun describe(): String =
        "advertise call max $kbps kbps on ${label(transports)}"
}
