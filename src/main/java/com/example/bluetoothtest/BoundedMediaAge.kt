package com.example.bluetoothtest

/**
 * Opt-in bounded-media-age policy: per-packet expiry derived from a finite
 * age budget, bounded queue shedding with key-frame repair, and decoded-frame
 * thinning. No-loss remains the default; everything here is inert until the
 * experimental tunable is enabled.
 *
 * Expiry is receiver-clock age derived from a per-stream base-delay
 * ASSUMPTION rather than a wire timestamp.
 */
object BoundedMediaAge {
    /** Master switch. */
    val enabled: Boolean get() = DebugTunables.experimentalBoundedMediaAge

    /**
     * Defensive capacity for a queue that may hold transient must-deliver
     * controls: never less than 256, whatever the nominal [capacity].
     */
    fun criticalHeadroom(capacity: Int): Int = maxOf(capacity, 256)

    /**
     * Whether the relay CHILD dataplane runs the bounded policy: either the
     * global switch or the relay-child-only switch enables it.
     */
    fun relayChildEnabled(
        global: Boolean = enabled,
        relayChildOnly: Boolean = DebugTunables.experimentalRelayChildMediaAge,
    ): Boolean = global || relayChildOnly

    /** Neutral label for diagnostics / metadata. */
    fun policyLabel(enabled: Boolean = BoundedMediaAge.enabled): String =
        if (enabled) "bounded-experimental" else "noloss"

    // ---- Viewer-stream age budget ------------------------------------------

    /** Assumed viewer base playback delay: the AUTO profile's delay. */
    val ASSUMED_VIEWER_BASE_DELAY_MS: Long = PlaybackDelayProfile.AUTO.delayMs

    /** Whole-stream age budget. */
    const val STREAM_AGE_BUDGET_MS: Long = 2_000

    /** Floor on the stream queue budget, so a large assumed base delay never
     *  shrinks the budget to zero. */
    const val MIN_STREAM_QUEUE_MS: Long = 400

    /** Per-viewer stream queue max-age: [STREAM_AGE_BUDGET_MS] minus the
     *  assumed viewer base delay minus the viewer's added delay, clamped at
     *  [MIN_STREAM_QUEUE_MS]. */
    fun streamQueueBudgetMs(
        viewerAddedDelayMs: Int,
        viewerBaseDelayMs: Long = ASSUMED_VIEWER_BASE_DELAY_MS,
    ): Long =
        maxOf(
            STREAM_AGE_BUDGET_MS - viewerBaseDelayMs - maxOf(viewerAddedDelayMs, 0),
            MIN_STREAM_QUEUE_MS,
        )

    /** Assumed call base playback delay: the largest delay among the
     *  playback profiles labelled "Call". */
    val ASSUMED_PEER_CALL_BASE_DELAY_MS: Long =
        PlaybackDelayProfile.entries.filter { it.stabilityLabel == "Call" }.maxOf { it.delayMs }

    // ---- Call-video per-frame expiry ----------------------------------------

    /** Call audio+video mouth-to-ear latency ceiling. */
    const val CALL_MOUTH_TO_EAR_BUDGET_MS: Long = 400

    /** Floor on the derived call-video queue budget. */
    const val MIN_CALL_VIDEO_QUEUE_MS: Long = 100

    /** Whether a budget-stale non-key frame may be skipped for [codecId];
     *  only codec id 3 allows it. */
    fun nonReferenceSkipAllowed(codecId: Int): Boolean = codecId == 3

    /** Call-video queue max-age: [CALL_MOUTH_TO_EAR_BUDGET_MS] minus the
     *  peer's base and added delays, clamped to [[MIN_CALL_VIDEO_QUEUE_MS],
     *  [CALL_MOUTH_TO_EAR_BUDGET_MS]]. */
    fun callVideoQueueBudgetMs(
        peerAddedDelayMs: Int,
        peerBaseDelayMs: Long,
    ): Long =
        (CALL_MOUTH_TO_EAR_BUDGET_MS - peerBaseDelayMs.coerceAtLeast(0L) - maxOf(peerAddedDelayMs, 0))
            .coerceIn(MIN_CALL_VIDEO_QUEUE_MS, CALL_MOUTH_TO_EAR_BUDGET_MS)

    /** Decoded-display thinning threshold: half the queue budget. */
    fun thinThresholdMs(budgetMs: Long): Long = budgetMs / 2

    // ---- Rate-limited recovery paths ---------------------------------------

    /** At most one shed-triggered key-frame request per window. */
    const val KEY_FRAME_REREQUEST_NS = 1_500_000_000L

    // ---- Cooldowns -----------------------------------------------------------

    /** Per-viewer stream shed cooldown. */
    const val STREAM_SHED_COOLDOWN_NS = 4_000_000_000L

    /** Call-video repeated-shed cooldown. */
    const val CALL_SHED_COOLDOWN_NS = 1_500_000_000L

    /** Calm period required before a relay audience recovers a tier. */
    const val RELAY_RECOVERY_CALM_NS = 60_000_000_000L

    /** Ceiling on the print interval during relay recovery. */
    const val RELAY_RECOVERY_MAX_INTERVAL_NS = 15_000_000_000L
}
