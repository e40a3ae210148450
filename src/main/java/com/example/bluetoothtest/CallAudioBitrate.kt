/*
 * Policy effect carrying the call Opus bitrate, in bits per second, for a set of transports.
 */
package com.example.bluetoothtest

data class CallAudioBitrate(
    val transports: Set<BluetoothTransportOption>,
    val bitsPerSecond: Int
) : DevicePolicyEffect {
    /**
     * Integer division truncates, so 24_500 bps reads as 24 kbps.
     */
    override fun describe(): String =
        "call Opus ${bitsPerSecond / 1_000} kbps on ${label(transports)}"
}
