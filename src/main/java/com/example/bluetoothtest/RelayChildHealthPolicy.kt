/*
 * Decides from repeated backlog-age samples whether an established child link should be withdrawn.
 * Withdrawal happens immediately at 6 s of backlog, on a rising trend across a 3 s window, or when
 * the backlog stays at or above 2.5 s for 3 s. The sample window and the behind-since time persist
 * between calls, so each instance tracks one link.
 */
package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/** Pure health policy for an already-established relayed child link. */
internal class RelayChildHealthPolicy(private val sheddingActive: Boolean = false) {
    private var behindSinceNs: Long? = null
    private val samples = ArrayDeque<Pair<Long, Long>>()

    @Synchronized fun shouldWithdraw(backlogAgeMs: Long, nowNs: Long): Boolean {
        if (backlogAgeMs >= HARD_BACKLOG_MS) {
            return true
        }
        samples.addLast(nowNs to backlogAgeMs)
        // The oldest sample is dropped while the second-oldest is already a full window old. This
        // keeps the first entry as the newest sample that is at least 3 s old, which serves as the
        // trend baseline.
        while (samples.size >= 2 && nowNs - samples[1].first >= TREND_WINDOW_NS) {
            samples.removeFirst()
        }
        val oldest = samples.first()
        // A rising backlog only counts while no shedding is active.
        val rising =
            !sheddingActive &&
                nowNs - oldest.first >= TREND_WINDOW_NS &&
                backlogAgeMs >= TREND_MIN_BACKLOG_MS &&
                backlogAgeMs - oldest.second >= TREND_GROWTH_MS &&
                backlogAgeMs >= samples.maxOf { it.second }
        // For example, a backlog growing from 1.2 s to 1.8 s over 3 s withdraws the link: 1.8 s is
        // at least 1.5 s, the growth of 600 ms is at least 500 ms, and 1.8 s is the window
        // maximum.
        if (rising) {
            return true
        }
        if (backlogAgeMs < WITHDRAW_BACKLOG_MS) {
            behindSinceNs = null
            return false
        }
        // The first sample that is behind starts the clock; still being at 2.5 s or more 3 s later
        // returns true.
        val started = behindSinceNs ?: nowNs.also { behindSinceNs = it }
        return nowNs - started >= SUSTAINED_NS
    }

    companion object {
        const val WITHDRAW_BACKLOG_MS = 2_500L
        const val HARD_BACKLOG_MS = 6_000L
        const val TREND_WINDOW_NS = 3_000_000_000L
        const val SUSTAINED_NS = 3_000_000_000L
        const val TREND_GROWTH_MS = 500L
        const val TREND_MIN_BACKLOG_MS = 1_500L
    }
}
