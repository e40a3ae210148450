@file:JvmName("AudioPlayoutSyncKt")

package com.example.bluetoothtest

/** Gaps shorter than this never earn silence. */
const val SENDER_GAP_MIN_MS = 60L

/**
 * How much silence a sender delivery gap may spend, or 0 when it must not be
 * spent at all: only gaps of at least [SENDER_GAP_MIN_MS] while the stream
 * runs more than the dead band early against [baselineLagMs] qualify, and the
 * result is capped by the gap and [maxMs].
 */
fun senderGapSilenceMs(
    lagMs: Long,
    baselineLagMs: Long?,
    gapMs: Long,
    maxMs: Long,
): Long {
    if (gapMs < SENDER_GAP_MIN_MS) return 0
    // A null baseline counts as zero lag.
    val earlyByMs = (baselineLagMs ?: 0L) - lagMs
    if (earlyByMs <= AudioPlayoutSync.DEAD_BAND_MS) return 0
    // Example: baseline 200, lag 100, gap 80 and max 50 give 50 ms of silence.
    return minOf(earlyByMs, gapMs, maxMs).coerceAtLeast(0)
}
