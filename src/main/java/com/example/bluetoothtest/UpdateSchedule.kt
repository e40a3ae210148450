package com.example.bluetoothtest

/**
 * The update check's schedule: when an automatic check may run and what a
 * manual one may do, as plain functions of stored state and a clock.
 */
object UpdateSchedule {

    /**
     * 86,400,000 ms.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /** An hour: a failed attempt retries after this, never immediately. */
    const val NETWORK_RETRY_MS = 60L * 60 * 1000

    /** Ten minutes: the shortest gap between two manual checks. */
    const val MANUAL_MIN_GAP_MS = 10L * 60 * 1000

    /**
     * Timestamps of 0 mean "never". Example: reached 2 days ago, attempted 30 minutes ago gives
     * false until the hour since the attempt passes.
     */
    fun automaticDue(enabled: Boolean, state: UpdateCheckState, nowMs: Long): Boolean {
        if (!enabled) return false
        if (nowMs < state.notBeforeMs) return false
        // A negative gap means the clock went back; it does not hold the check.
        val sinceReached = nowMs - state.lastReachedMs
        val sinceAttempt = nowMs - state.lastAttemptMs
        if (state.lastReachedMs != 0L && sinceReached in 0 until DAY_MS) return false
        if (state.lastAttemptMs != 0L && sinceAttempt in 0 until NETWORK_RETRY_MS) return false
        return true
    }

    /**
     * Unlike the automatic check, the one-day gap since the last answer does not apply here; a
     * clock set back never blocks.
     */
    fun manualAllowed(state: UpdateCheckState, nowMs: Long): Boolean {
        return nowMs >= state.notBeforeMs &&
            (state.lastAttemptMs == 0L || nowMs - state.lastAttemptMs !in 0 until MANUAL_MIN_GAP_MS)
    }

    /** How long a manual check must still wait: the larger of the manual gap and the rate-limit hold. */
    fun manualWaitMs(state: UpdateCheckState, nowMs: Long): Long {
        // Example: attempted 4 minutes ago, rate-limited for 2 more gives 6 minutes, the larger of
        // the two.
        val sinceAttempt = nowMs - state.lastAttemptMs
        val fromAttempt = if (state.lastAttemptMs != 0L && sinceAttempt in 0 until MANUAL_MIN_GAP_MS)
            MANUAL_MIN_GAP_MS - sinceAttempt else 0L
        val fromRateLimit = (state.notBeforeMs - nowMs).coerceAtLeast(0L)
        return maxOf(fromAttempt, fromRateLimit)
    }

    /** The schedule after the server answered. */
    fun afterAnswer(
        state: UpdateCheckState,
        nowMs: Long,
        latestTag: String?,
        rateLimitedUntilMs: Long? = null,
    ): UpdateCheckState = state.copy(
        lastAttemptMs = nowMs,
        lastReachedMs = nowMs,
        // The hold is clamped to at most one day from now.
        notBeforeMs = rateLimitedUntilMs?.coerceIn(nowMs, nowMs + DAY_MS) ?: 0L,
        latestTag = latestTag ?: state.latestTag,
    )

    /** The schedule after the network call itself came to nothing. */
    fun afterNetworkFailure(state: UpdateCheckState, nowMs: Long): UpdateCheckState =
        state.copy(lastAttemptMs = nowMs)

    /**
     * When GitHub's limit lifts, from a rate-limited answer, or null when the
     * status does not say.
     */
    fun rateLimitReset(
        status: Int,
        retryAfterSeconds: Long?,
        resetEpochSeconds: Long?,
        remaining: Long?,
        nowMs: Long,
    ): Long? {
        // Any other status, including 200, yields no hold.
        if (status != 403 && status != 429) return null
        // Retry-After wins over the reset header, clamped to 0..86,400 s; 120 gives nowMs +
        // 120,000.
        retryAfterSeconds?.let {
            return nowMs + it.coerceIn(0, DAY_MS / 1000) * 1000
        }
        // The reset time counts only when the quota is exhausted; it is clamped to now..now+1 day
        // in whole seconds.
        if (remaining == 0L && resetEpochSeconds != null) {
            return resetEpochSeconds.coerceIn(nowMs / 1000, (nowMs + DAY_MS) / 1000) * 1000
        }
        // A 429 with no timing, or a 403 with unknown quota, holds for an hour; a 403 with quota
        // left is no rate limit.
        if (status == 429 || remaining == null || remaining == 0L) return nowMs + NETWORK_RETRY_MS
        return null
    }
}
