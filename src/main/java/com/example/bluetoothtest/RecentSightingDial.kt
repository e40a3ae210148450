package com.example.bluetoothtest

/**
 * Decides whether to dial a peer now or wait for a fresh sighting. A dial is only made when the
 * last sighting is recent and, for rotating rendezvous ids, the wall clock is not within
 * [BOUNDARY_MARGIN_MS] (or the given margin) of an epoch edge.
 */
object RecentSightingDial {
    /** Treat the peer as "just sighted" only within this window. */
    const val MAX_AGE_MS: Long = 1_500L

    /** Keep this much clear of each epoch edge. */
    const val BOUNDARY_MARGIN_MS: Long = 10_000L

    enum class Decision { DIAL_NOW, WAIT_FOR_SIGHTING }

    /**
     * @param enabled        whether dialing on a recent sighting is allowed at all.
     * @param lastSeenAtMs   timestamp of the peer's last sighting, if any.
     * @param nowMs          time at the decision, on the same clock as [lastSeenAtMs].
     * @param rotating       this session uses rotating rendezvous ids; only then is the margin checked.
     * @param wallMs         current wall-clock time, against which epochs are measured.
     * @param epochSeconds   the session's rendezvous slice.
     * @param maxAgeMs       the recency window to honor.
     * @param boundaryMarginMs how close to an epoch edge a rotating dial is refused.
     */
    fun decide(
        enabled: Boolean,
        lastSeenAtMs: Long?,
        nowMs: Long,
        rotating: Boolean,
        wallMs: Long,
        epochSeconds: Long,
        maxAgeMs: Long = MAX_AGE_MS,
        boundaryMarginMs: Long = BOUNDARY_MARGIN_MS,
    ): Decision {
        if (!enabled || lastSeenAtMs == null) return Decision.WAIT_FOR_SIGHTING
        val age = nowMs - lastSeenAtMs
        // The range is inclusive: an age of 1500 dials, while 1501 or any negative age (sighting
        // after now) waits.
        if (age !in 0..maxAgeMs) return Decision.WAIT_FOR_SIGHTING
        if (rotating && nearEpochBoundary(wallMs, epochSeconds, boundaryMarginMs)) {
            return Decision.WAIT_FOR_SIGHTING
        }
        return Decision.DIAL_NOW
    }

    /** True when [wallMs] sits within [marginMs] of an epoch edge. A non-positive slice counts as
     *  always close rather than dividing by zero. */
    fun nearEpochBoundary(wallMs: Long, epochSeconds: Long, marginMs: Long): Boolean {
        if (epochSeconds <= 0) return true
        // For example, with epochSeconds 60, sliceMs is 60000. wallMs 125000 gives intoSlice 5000,
        // which is under 10000 and so near.
        val sliceMs = epochSeconds * 1_000L
        // floorMod keeps intoSlice in [0, sliceMs) even for a negative wallMs.
        val intoSlice = Math.floorMod(wallMs, sliceMs)
        // The upper edge is inclusive: at intoSlice 50000 of 60000, the remaining 10000 still
        // counts as near.
        return intoSlice < marginMs || (sliceMs - intoSlice) <= marginMs
    }
}
