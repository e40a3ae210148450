package com.example.bluetoothtest

import kotlin.ranges.coerceIn

/**
 * Reach timing for the weak-pair call path: meet-code search length, its restart
 * point, and how long a dial waits for the peer.
 */
object WeakPairReach {
    /** Meet-code search length when the flag is on. */
    const val MEET_SEARCH_MS = 30_000L

    /** Meet-code search length when the flag is off. */
    const val MEET_SEARCH_LEGACY_MS = 10_000L

    /** The meet-code search length: [MEET_SEARCH_MS], or [MEET_SEARCH_LEGACY_MS]
     * when the flag is off. */
    fun meetSearchMs(on: Boolean): Long = if (on) MEET_SEARCH_MS else MEET_SEARCH_LEGACY_MS

    /**
     * Meet-search offset at which a still-running search is restarted; null when
     * the flag is off.
     */
    fun meetRestartAtMs(on: Boolean): Long? =
        if (on) 15_000L else null

    /**
     * How long the dialer waits for the peer. With a gap estimate and the flag on,
     * [DIAL_WAIT_SIGHTINGS] gaps, clamped to [DIAL_WAIT_MIN_MS]..[DIAL_WAIT_MAX_MS];
     * otherwise 10 s.
     */
    fun dialWaitMs(typicalGapMs: Long?, on: Boolean): Long {
        // A missing, zero or negative gap falls back to the fixed 10 s, the same as with the flag
        // off.
        if (!on || typicalGapMs == null || typicalGapMs <= 0) return 10_000L
        // A 4_000 ms gap gives 20_000; 1_000 gives 5_000, raised to 10_000; 8_000 gives 40_000,
        // capped at 30_000.
        return (DIAL_WAIT_SIGHTINGS * typicalGapMs).coerceIn(DIAL_WAIT_MIN_MS, DIAL_WAIT_MAX_MS)
    }

    /** Contact-call dial wait: under relayed calls at least [RELAYED_CONTACT_WAIT_MS],
     * otherwise the direct wait. */
    fun contactDialWaitMs(directWaitMs: Long, relayedCalls: Boolean): Long =
        if (relayedCalls) maxOf(directWaitMs, RELAYED_CONTACT_WAIT_MS) else directWaitMs

    /**
     * Equal to the fallback wait, so turning the flag on never shortens a dial.
     */
    const val DIAL_WAIT_MIN_MS = 10_000L

    const val DIAL_WAIT_MAX_MS = 30_000L

    /** Minimum dial wait for a contact call over a relay. */
    const val RELAYED_CONTACT_WAIT_MS = 45_000L

    /** Number of typical gaps the dial wait covers. */
    const val DIAL_WAIT_SIGHTINGS = 5
}
