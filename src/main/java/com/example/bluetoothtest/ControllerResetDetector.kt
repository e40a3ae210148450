package com.example.bluetoothtest

/**
 * Detects a controller reset burst: ALL of a snapshot's ≥2 links drop inside a
 * tight window AND an adapter-state change lands near that window.
 *
 * Pure of Android so it is unit-testable on the JVM. It only returns a verdict.
 */
internal class ControllerResetDetector(
    /** Max spread between the first and last drop for them to count as one burst. */
    private val spreadLimitMs: Long = 200,
    /** How close an adapter-state change must be to the drop window. */
    private val stateWindowMs: Long = 2_000
) {
    data class Verdict(
        val suspected: Boolean,
        val linksBefore: Int,
        val dropped: Int,
        val spreadMs: Long,
        val stateChangeSeen: Boolean
    )

    private var burstSnapshotLinks = 0
    private var burstStartMs = -1L
    private var burstEndMs = -1L
    private var dropped = 0

    /** Call from every link drop. Groups a chronologically-near cluster into one burst. */
    fun onLinkDropped(nowMs: Long, liveLinksBefore: Int) {
        // The gap is measured from the last drop, so a chain of close drops stays one burst. The
        // spread check in verdict then rejects one that ran too long.
        if (burstStartMs < 0 || nowMs - burstEndMs > spreadLimitMs) {
            // Start a fresh burst.
            burstStartMs = nowMs
            // The link count is captured only at a burst's first drop. Later values are ignored.
            burstSnapshotLinks = liveLinksBefore
            dropped = 0
        }
        burstEndMs = nowMs
        dropped++
    }

    /**
     * @param lastStateChangeMs when an adapter-state change was last seen (-1 if none).
     * Suspects a reset iff: ≥2 links, they ALL dropped within the spread, and a state
     * change happened near the drop window.
     */
    fun verdict(lastStateChangeMs: Long): Verdict {
        val spread = if (burstStartMs < 0) 0L else burstEndMs - burstStartMs
        // Example: 3 links before, 3 drops counted and a spread of at most 200 ms all hold.
        val allDroppedInWindow = burstStartMs >= 0 &&
            burstSnapshotLinks >= 2 &&
            dropped >= burstSnapshotLinks &&
            spread <= spreadLimitMs
        // Example: a burst spanning 1000 to 1150 ms with the default window accepts a state change
        // from -1000 to 3150 ms.
        val stateChange = lastStateChangeMs >= 0 && burstStartMs >= 0 &&
            lastStateChangeMs in (burstStartMs - stateWindowMs)..(burstEndMs + stateWindowMs)
        return Verdict(
            suspected = allDroppedInWindow && stateChange,
            linksBefore = burstSnapshotLinks,
            dropped = dropped,
            spreadMs = spread,
            stateChangeSeen = stateChange
        )
    }

    fun reset() {
        burstStartMs = -1L
        burstEndMs = -1L
        dropped = 0
        burstSnapshotLinks = 0
    }
}
