package com.example.bluetoothtest

/**
 * Dwell/hysteresis for live fps stability:
 *  • step DOWN when the raw target has been below current for [DOWN_HOLD_MS],
 *  • step UP one ladder level once it has been above current for [UP_HOLD_MS]
 *    AND at least [MIN_UP_INTERVAL_MS] since the last change,
 *  • only one rung per up-step, never above the raw target,
 *  • a congestion signal overrides all holds: the ladder steps down at
 *    [MIN_CONGESTION_STEP_MS] granularity, and up-steps are blocked for
 *    [CONGESTION_UP_BLOCK_MS].
 */
class FpsHysteresis(
    private val downHoldMs: Long = DOWN_HOLD_MS,
    private val upHoldMs: Long = UP_HOLD_MS,
    private val minUpIntervalMs: Long = MIN_UP_INTERVAL_MS,
    private val levels: List<Int> = LEVELS,
) {
    /**
     * -1 means no update yet; the first update adopts the raw fps as is, with no hold and no
     * snapping to a level.
     */
    var current: Int = -1
        private set

    private var downSinceMs = -1L
    private var upSinceMs = -1L
    /**
     * Halved so nowMs - lastChangeMs cannot overflow.
     */
    private var lastChangeMs = Long.MIN_VALUE / 2
    private var upBlockedUntilMs = Long.MIN_VALUE

    /**
     * [allowUp] false (or an active congestion block) resets the up-step
     * timer and suppresses up-steps. [congested] steps down to the next lower
     * level, at most once per [MIN_CONGESTION_STEP_MS], and blocks up-steps
     * for [CONGESTION_UP_BLOCK_MS].
     */
    fun update(rawFps: Int, nowMs: Long, allowUp: Boolean = true, congested: Boolean = false): Int {
        if (current < 0) {
            current = rawFps
            lastChangeMs = nowMs
            return current
        }
        if (congested) {
            upBlockedUntilMs = nowMs + CONGESTION_UP_BLOCK_MS
            // If current is at or below the lowest level nothing changes, but up-steps are still
            // blocked.
            val lowered = levels.lastOrNull { it < current }
            // Example: at 24 a congested update drops to 15, and the next one to 12 no sooner than
            // 5 s later.
            if (lowered != null && nowMs - lastChangeMs >= MIN_CONGESTION_STEP_MS) {
                change(to = lowered, nowMs)
            }
            return current
        }
        // Resetting the timer makes a full up hold start only once up-steps are allowed again.
        if (!allowUp || nowMs < upBlockedUntilMs) upSinceMs = -1
        when {
            rawFps < current -> {
                upSinceMs = -1
                if (downSinceMs < 0) downSinceMs = nowMs
                // A step down goes straight to the raw target, not one rung, so it can land off
                // the ladder.
                if (nowMs - downSinceMs >= downHoldMs) change(to = rawFps, nowMs)
            }
            rawFps > current -> {
                downSinceMs = -1
                if (!allowUp || nowMs < upBlockedUntilMs) return current
                if (upSinceMs < 0) upSinceMs = nowMs
                // Example: last change at 0, above since 3 s; the step up comes at 15 s, when both
                // waits are met.
                if (nowMs - upSinceMs >= upHoldMs && nowMs - lastChangeMs >= minUpIntervalMs) {
                    // Above the top level the raw target is used; the cap means, for example, 24
                    // with raw 27 goes to 27, not 30.
                    val nextLevel = levels.firstOrNull { it > current } ?: rawFps
                    change(to = nextLevel.coerceAtMost(rawFps), nowMs)
                }
            }
            else -> {
                // Equality resets both timers, so each hold must be unbroken.
                downSinceMs = -1
                upSinceMs = -1
            }
        }
        return current
    }

    private fun change(to: Int, nowMs: Long) {
        current = to
        lastChangeMs = nowMs
        downSinceMs = -1
        upSinceMs = -1
    }

    companion object {
        const val DOWN_HOLD_MS = 2_000L
        const val UP_HOLD_MS = 10_000L
        const val MIN_UP_INTERVAL_MS = 15_000L
        /** Congestion fallback: 30s of no up-steps after any congested update. */
        const val CONGESTION_UP_BLOCK_MS = 30_000L
        /** Congestion fallback: minimum time between congestion step-downs. */
        const val MIN_CONGESTION_STEP_MS = 5_000L
        val LEVELS = listOf(10, 12, 15, 24, 30)
    }
}
