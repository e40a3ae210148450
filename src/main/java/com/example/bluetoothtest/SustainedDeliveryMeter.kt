package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Estimates sustained link throughput in kbps from write cycles limited by the link, not by the
 * producer.
 */
class SustainedDeliveryMeter(
    private val windowNs: Long = WINDOW_NS,
    private val minBusyNs: Long = MIN_BUSY_NS,
    private val warmupNs: Long = WARMUP_NS,
    private val holdNs: Long = HOLD_NS,
    /**
     * A cycle counts as link-bound only if its held time is at most this
     * fraction of the cycle's duration.
     */
    private val maxHeldFraction: Double = MAX_HELD_FRACTION,
) {
    private class Cycle(val endNs: Long, val durationNs: Long, val bytes: Long)

    private val cycles = ArrayDeque<Cycle>()
    private var prevEndNs: Long = Long.MIN_VALUE
    private var prevBacklogged = false
    /**
     * Start of the current uninterrupted link-bound run. Any cycle that is not
     * link-bound resets it, which restarts the warm-up.
     */
    private var streakStartNs: Long = Long.MIN_VALUE
    private var lastKbps = 0
    /**
     * Time of the last estimate, for the hold in [estimateKbps]. A lead-capped
     * cycle that stays backlogged at both ends renews it.
     */
    private var lastAtNs: Long = Long.MIN_VALUE

    /**
     * Records one completed write cycle, from the previous call to [nowNs].
     * Only link-bound cycles (backlogged at both ends and not held for more
     * than [maxHeldFraction] of the cycle) past the warm-up feed the
     * windowed estimate.
     */
    @Synchronized
    fun onWritten(
        nowNs: Long,
        bytes: Int,
        backlogged: Boolean,
        heldNs: Long = 0L,
        leadCapped: Boolean = false,
    ) {
        val prev = prevEndNs
        val prevWasBacklogged = prevBacklogged
        prevEndNs = nowNs
        prevBacklogged = backlogged
        // The first call only sets the baseline; cycles with no time elapsed or no bytes are
        // skipped but still move the baseline.
        if (prev == Long.MIN_VALUE || nowNs <= prev || bytes <= 0) return
        val duration = nowNs - prev
        // For example, a 40 ms cycle at 0.25 may be held up to 10 ms.
        val heldFrac: Double = maxHeldFraction * duration
        val linkBound = prevWasBacklogged && backlogged && heldNs <= heldFrac
        if (!linkBound) {
            streakStartNs = Long.MIN_VALUE
            if (leadCapped && prevWasBacklogged && backlogged && lastAtNs != Long.MIN_VALUE &&
                nowNs - lastAtNs <= holdNs
            ) {
                // A lead-capped cycle that stayed backlogged renews the hold
                // on the last estimate.
                lastAtNs = nowNs
            }
            return
        }
        // The warm-up runs from the start of the run's first cycle; a cycle starting within 1.5 s
        // of it is dropped.
        if (streakStartNs == Long.MIN_VALUE) streakStartNs = prev
        if (prev - streakStartNs < warmupNs) return
        cycles.addLast(Cycle(nowNs, duration, bytes.toLong()))
        // The window uses cycle end times: cycles ending more than 10 s before now are removed.
        while (cycles.isNotEmpty() && nowNs - cycles.first().endNs > windowNs) {
            cycles.removeFirst()
        }
        var busyNs = 0L
        var busyBytes = 0L
        for (c in cycles) {
            busyNs += c.durationNs
            busyBytes += c.bytes
        }
        // Only cycle durations are summed, so gaps between cycles never count toward the 3 s
        // minimum.
        if (busyNs < minBusyNs) return
        // bits * 1e9 / ns / 1000. For example, 300,000 bytes over 3 s busy give 300,000 *
        // 8,000,000 / 3e9 = 800 kbps.
        val kbps = (busyBytes * 8_000_000L / busyNs).toInt()
        // A zero result keeps the previous estimate and its time.
        if (kbps > 0) {
            lastKbps = kbps
            lastAtNs = nowNs
        }
    }

    /** The last estimate while it is at most [holdNs] old, else null. */
    @Synchronized
    fun estimateKbps(nowNs: Long): Int? {
        // With no new or renewed estimate for over 30 s this returns null.
        return if (lastAtNs != Long.MIN_VALUE && nowNs - lastAtNs <= holdNs) lastKbps else null
    }

    companion object {
        /**
         * All times are in nanoseconds.
         */
        const val WINDOW_NS = 10_000_000_000L
        const val MIN_BUSY_NS = 3_000_000_000L
        const val WARMUP_NS = 1_500_000_000L
        const val HOLD_NS = 30_000_000_000L
        const val MAX_HELD_FRACTION = 0.25
    }
}
