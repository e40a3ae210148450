package com.example.bluetoothtest

/**
 * Cumulative decoder totals; StreamAudioStats subtracts the previous snapshot to get per-window
 * deltas.
 */
internal data class StreamAudioDecoderCounters(
    val concealedFrames: Long = 0L,
    val concealedMs: Long = 0L,
    val senderGaps: Long = 0L,
    val gapSilenceMs: Long = 0L,
    val drops: Long = 0L,
    /** Underrun count; null when it is not reported. */
    val underruns: Long? = null,
)
