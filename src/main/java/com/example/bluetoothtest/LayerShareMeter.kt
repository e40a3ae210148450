package com.example.bluetoothtest

/**
 * Share of video bytes that were not discardable; `null` until both the
 * discardable and the total byte counts are nonzero.
 */
internal class LayerShareMeter {
    private var discardableBytes = 0L
    private var videoBytes = 0L

    @Synchronized
    fun add(bytes: Int, discardable: Boolean) {
        videoBytes += bytes
        // Discardable bytes count toward both totals.
        if (discardable) discardableBytes += bytes
    }

    @Synchronized
    fun baseShare(): Double? =
        if (discardableBytes == 0L || videoBytes == 0L) null
        else 1.0 - discardableBytes.toDouble() / videoBytes
}
