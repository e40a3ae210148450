package com.example.bluetoothtest

import kotlin.math.ceil

/**
 * Receiver playout profiles: the base hold [delayMs] every stream starts with and, when
 * [adaptive], the ceiling [adaptiveMaxDelayMs] late arrivals may grow it to. Profiles whose
 * [stabilityLabel] is "Call" serve private calls.
 */
enum class PlaybackDelayProfile(
    val delayMs: Long,
    val adaptiveMaxDelayMs: Long,
    val stabilityLabel: String,
) {
    /** Live viewing: a short start that grows with the link's lateness. */
    AUTO(250L, 1_500L, "Stream"),
    /** Live viewing with a fixed, deeper hold. */
    BALANCED(400L, 400L, "Stream"),
    /** Calls on a link with headroom. */
    CALL_BALANCED(120L, 320L, "Call"),
    /** Calls on a constrained link: more hold, fewer stalls. */
    CALL_STABLE(200L, 400L, "Call"),
    /** Voice-only calls: the lowest mouth-to-ear delay. */
    CALL_VOICE(60L, 240L, "Call"),
    ;

    /** True when late arrivals may grow the hold above [delayMs]. */
    val adaptive: Boolean get() = adaptiveMaxDelayMs > delayMs

    /** Encoded frames to queue ahead of the decoder: the ceiling's worth plus headroom. */
    fun videoQueueCapacity(fps: Int): Int =
        maxOf(
            MIN_VIDEO_QUEUE,
            ceil(fps.coerceAtLeast(1) * (adaptiveMaxDelayMs + QUEUE_HEADROOM_MS) / 1000.0).toInt(),
        )

    /**
     * The call profile for this selection: a constrained link takes [CALL_STABLE]; a call
     * profile already chosen stays; any other selection takes [CALL_BALANCED].
     */
    fun forCall(constrained: Boolean): PlaybackDelayProfile = when {
        constrained -> CALL_STABLE
        stabilityLabel == "Call" -> this
        else -> CALL_BALANCED
    }

    /**
     * A clock for one stream. A positive [delayOverrideMs] replaces the base hold (the ceiling
     * stays at least as high); [recoveryPolicy] gives back added hold after a burst. The debug
     * switches add a burst growth factor and a time-derived [PlayoutJitterTarget] floor.
     */
    fun newPlayoutClock(
        delayOverrideMs: Long = 0L,
        recoveryPolicy: CallFastRecovery? = null,
    ): MediaPlayoutClock {
        val base = if (delayOverrideMs > 0L) delayOverrideMs else delayMs
        return MediaPlayoutClock(
            delayMs = base,
            adaptiveMaxDelayMs = if (adaptive) maxOf(adaptiveMaxDelayMs, base) else base,
            // Calls relax sooner: their hold costs conversation, not just latency.
            calmBeforeShrinkMs = if (stabilityLabel == "Call") {
                MediaPlayoutClock.CALL_CALM_BEFORE_SHRINK_MS
            } else {
                MediaPlayoutClock.STREAM_CALM_BEFORE_SHRINK_MS
            },
            burstGrowthFactor = DebugTunables.playoutBurstGrowth,
            timeTarget = if (DebugTunables.playoutTimeTarget) {
                PlayoutJitterTarget(TimeBasedSizing.playoutBudgetMs())
            } else null,
            fastRecovery = recoveryPolicy,
        )
    }

    companion object {
        private const val MIN_VIDEO_QUEUE = 8
        private const val QUEUE_HEADROOM_MS = 1_000L
    }
}
