package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Time-derived playout target for a [MediaPlayoutClock]: from each arrival's transit (local
 * arrival time less media time) over the last [windowNs], the total hold that would have kept
 * [PERCENTILE] of those arrivals on time. The clock caps it by [budgetMs] and its own ceiling.
 */
class PlayoutJitterTarget(
    /** Most hold this target may ask for (the playout budget). */
    val budgetMs: Long,
    private val windowNs: Long = WINDOW_NS,
) {
    private class Sample(val atNs: Long, val transitNs: Long)

    private val samples = ArrayDeque<Sample>()
    private var lastNeededMs: Long? = null
    private var grows = 0

    /** Records one arrival at [nowNs] of media stamped [presentationTimeUs]. */
    @Synchronized
    fun onArrival(nowNs: Long, presentationTimeUs: Long) {
        samples.addLast(Sample(nowNs, nowNs - presentationTimeUs * 1_000L))
        prune(nowNs)
    }

    /**
     * The hold in ms that covers the arrival spread seen in the window, plus [MARGIN_MS];
     * null until [MIN_SAMPLES] arrivals are known.
     */
    @Synchronized
    fun neededDelayMs(nowNs: Long): Long? {
        prune(nowNs)
        if (samples.size < MIN_SAMPLES) return null
        // The earliest transit is the path's own latency; everything above it is jitter.
        val fastest = samples.minOf { it.transitNs }
        val spreads = samples.map { it.transitNs - fastest }.sorted()
        val index = ((spreads.size - 1) * PERCENTILE).toInt()
        return (spreads[index] / 1_000_000L + MARGIN_MS).also { lastNeededMs = it }
    }

    /** Counts a time the clock's hold grew to this target. */
    @Synchronized
    fun noteGrow() {
        grows++
    }

    /** Forgets the window: after a re-anchor the old transits no longer compare. */
    @Synchronized
    fun reset() {
        samples.clear()
        lastNeededMs = null
    }

    @Synchronized
    fun summary(): String =
        "samples=${samples.size} | neededMs=${lastNeededMs ?: "none"} | budgetMs=$budgetMs | grows=$grows"

    private fun prune(nowNs: Long) {
        while (samples.isNotEmpty() &&
            (nowNs - samples.first().atNs > windowNs || samples.size > MAX_SAMPLES)
        ) {
            samples.removeFirst()
        }
    }

    companion object {
        /** Measurement window, the same 60 s the time-based queues use. */
        const val WINDOW_NS = 60_000_000_000L
        const val PERCENTILE = 0.95
        const val MIN_SAMPLES = 20
        const val MAX_SAMPLES = 2_048
        /** Room on top of the measured spread for decode and render. */
        const val MARGIN_MS = 50L
    }
}
