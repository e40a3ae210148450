package com.example.bluetoothtest

/**
 * The retry streak behind camera-open errors, with its own counting and
 * its own clock.
 *
 * [CameraOpenPolicy] is about one error; this is about a streak.
 *
 * The two budgets are independent:
 *  - [CameraOpenPolicy.BUDGET_MS] is a clock started at the first error of
 *    the streak;
 *  - [CameraOpenPolicy.IN_USE_RETRIES] and [CameraOpenPolicy.DEVICE_RETRIES]
 *    are counts per kind of error.
 *
 * Not thread-safe.
 *
 * @param nowMs the clock, injectable so a test can drive it.
 */
internal class CameraOpenRetryState(private val nowMs: () -> Long) {
    private val attempts = LinkedHashMap<CameraOpenErrorKind, Int>()

    private var streakStartedMs = NOT_STARTED

    /**
     * Apply [CameraOpenPolicy.decide] to [code], consuming this streak's
     * allowance for that kind when a retry is scheduled.
     *
     * @param enabled whether retrying is allowed at all.
     */
    fun next(
        code: Int,
        enabled: Boolean = true,
    ): CameraOpenDecision {
        val now = nowMs()
        if (streakStartedMs == NOT_STARTED) {
            // The clock starts at the first error, even one that is only reported, and keeps
            // running until reset.
            streakStartedMs = now
        }
        val kind = CameraOpenPolicy.classify(code)
        val spent = attempts[kind] ?: 0
        val decision = CameraOpenPolicy.decide(code, spent, elapsedMs = now - streakStartedMs, enabled)
        if (decision.retryDelayMs != null) {
            // Only scheduled retries spend allowance, and each kind counts separately: three
            // IN_USE retries still leave DEVICE its one reopen.
            attempts[kind] = spent + 1
        }
        return decision
    }

    /** How many retries of [code]'s own kind this streak has already spent. */
    fun attemptOf(code: Int): Int = attempts[CameraOpenPolicy.classify(code)] ?: 0

    /** How long this streak has been retrying, or 0 before the first error. */
    val elapsedMs: Long get() = if (streakStartedMs == NOT_STARTED) 0L else nowMs() - streakStartedMs

    /** Forget the streak. */
    fun reset() {
        // Without reset the clock keeps running from the first error, so a later failure can find
        // the 10_000 ms budget already spent.
        attempts.clear()
        streakStartedMs = NOT_STARTED
    }

    private companion object {
        /** A streak that has seen no error yet. */
        const val NOT_STARTED = Long.MIN_VALUE
    }
}
