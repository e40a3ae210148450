package com.example.bluetoothtest

/**
 * Per-peer arrival cadence used to derive liveness thresholds: a peer counts as stale
 * once it has been quiet for [MISSED_GAPS] times its largest recent inter-arrival gap,
 * clamped to [MIN_STALE_MS, 12 s]. A gap longer than 12 s resets that peer's history.
 */
class CallPeerCadence {
    private val tracks = HashMap<String, Track>()
    private val recentGaps = ArrayDeque<Long>()

    /** Records an arrival for [key] at [nowMs]. */
    fun observe(key: String, nowMs: Long) {
        val track = tracks[key]
        // The first arrival only starts the track. No gap exists yet, so nothing is recorded.
        if (track == null) {
            tracks[key] = Track(nowMs)
            return
        }
        val gap = nowMs - track.lastMs
        // lastMs moves even for a zero or negative gap, so an out-of-order timestamp becomes the
        // new reference.
        track.lastMs = nowMs
        if (gap <= 0L) return
        // Returns before recording, so staleAfterMs falls back to 12 s until MIN_GAPS new gaps
        // arrive.
        if (gap > 12_000L) {
            // after a long silence the old gap history is stale evidence
            track.gaps.clear()
            return
        }
        track.gaps.addLast(gap)
        if (track.gaps.size > WINDOW) track.gaps.removeFirst()
        recentGaps.addLast(gap)
        // Device-wide history shared by all peers. Neither forget nor clear empties it.
        if (recentGaps.size > RATE_WINDOW) recentGaps.removeFirst()
    }

    /** The stale-after duration for [key], clamped to [MIN_STALE_MS, 12 s]; 12 s until enough gaps. */
    fun staleAfterMs(key: String): Long {
        val gaps = tracks[key]?.gaps
        if (gaps == null || gaps.size < MIN_GAPS) return 12_000L
        // For example, a largest gap of 1 s gives 3 s, raised to the 4 s floor. A largest gap of 5
        // s gives 15 s, capped at 12 s.
        return (gaps.max() * MISSED_GAPS).coerceIn(MIN_STALE_MS, 12_000L)
    }

    /** True while [lastSeenMs] is within [key]'s derived stale window at [nowMs]. */
    fun isFresh(key: String, lastSeenMs: Long, nowMs: Long): Boolean =
        nowMs - lastSeenMs <= staleAfterMs(key)

    /**
     * This device's observed inbound cadence (median gap across all peers), or null
     * until enough samples.
     */
    fun typicalGapMs(): Long? {
        if (recentGaps.size < MIN_GAPS) return null
        val sorted = recentGaps.sorted()
        // For an even count this takes the upper middle: with 4 sorted gaps it returns the third.
        return sorted[sorted.size / 2]
    }

    /** Drops one peer's track — idempotent. */
    fun forget(key: String) {
        tracks.remove(key)
    }

    fun clear() {
        tracks.clear()
    }

    private class Track(var lastMs: Long) {
        val gaps = ArrayDeque<Long>()
    }

    companion object {
        /** Observed inter-arrival gaps kept per peer. */
        const val WINDOW = 16
        /** Observed inter-arrival gaps kept device-wide for [typicalGapMs]. */
        const val RATE_WINDOW = 64
        /** Gaps needed before the observation may overrule the fallback. */
        const val MIN_GAPS = 4
        /** The stale window is this many times the largest observed same-peer gap. */
        const val MISSED_GAPS = 3
        /** The derived-window floor. */
        const val MIN_STALE_MS = 4_000L
    }
}
