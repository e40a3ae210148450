package com.example.bluetoothtest

/**
 * Keeps the current and the previous opening advertised. An opening that
 * goes off air, or is replaced by a new one, stays pinned for
 * [PREVIOUS_GRACE_MS] after it left the air, then is dropped.
 *
 * Pure logic with no clock: callers pass the elapsed time in.
 */
class OpeningPins {
    private var current: OpeningEntry? = null
    /** Time the current opening went off air; null while it is on the air. */
    private var currentOffAirMs: Long? = null
    private var previous: OpeningEntry? = null
    /**
     * Halved so that elapsedMs minus this value cannot overflow, while still lying far enough back
     * that the grace check fails.
     */
    private var previousOffAirMs = Long.MIN_VALUE / 2

    /** An opening goes on the air; a different one moves `current` to `previous`. */
    @Synchronized fun onAdvertised(entry: OpeningEntry, elapsedMs: Long) {
        // Re-advertising the same opening puts it back on air by clearing its off-air edge, and
        // leaves previous untouched.
        if (current == entry) {
            currentOffAirMs = null
            return
        }
        current?.let {
            previous = it
            // If the replaced opening had already left the air, its grace counts from that earlier
            // edge. Otherwise it counts from now.
            previousOffAirMs = currentOffAirMs ?: elapsedMs
        }
        current = entry
        currentOffAirMs = null
    }

    /** The current opening left the air; only the first edge is recorded. */
    @Synchronized fun offAir(elapsedMs: Long) {
        if (current != null && currentOffAirMs == null) currentOffAirMs = elapsedMs
    }

    /**
     * The openings to advertise now. An opening that went off air survives
     * for [PREVIOUS_GRACE_MS] and no longer.
     */
    @Synchronized fun pinned(elapsedMs: Long): List<OpeningEntry> {
        val liveCurrent = current?.takeIf {
            val off = currentOffAirMs
            // The comparison is strict. An opening that went off air at 1_000 is still returned at
            // 60_999 but not at 61_000.
            off == null || elapsedMs - off < PREVIOUS_GRACE_MS
        }
        val liveHole = previous?.takeIf { elapsedMs - previousOffAirMs < PREVIOUS_GRACE_MS }
        return listOfNotNull(liveCurrent, liveHole)
    }

    companion object {
        /** How long an opening stays pinned after leaving the air. */
        const val PREVIOUS_GRACE_MS = 60_000L
    }
}
