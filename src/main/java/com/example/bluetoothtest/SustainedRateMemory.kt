package com.example.bluetoothtest

/**
 * Per-peer memory of the last sustained bitrate.
 */
internal interface SustainedRateMemory {
    /** Last sustained bitrate for [peer], or null when never measured. */
    fun startBps(peer: String): Int?

    fun record(peer: String, bps: Int)
}
