package com.example.bluetoothtest

/**
 * Redial cadence after a fast establishment failure: a fixed spacing plus clamped jitter, under a
 * 4-attempt cap and the time left until the deadline.
 */
object FastEstablishDials {
    const val BASE_SPACING_MS = 300L
    const val JITTER_MS = 500L
    const val MAX_ATTEMPTS = 4

    /** The delay before the next dial, from one sample of the jitter draw. */
    fun delayMs(jitterMs: Long): Long =
        BASE_SPACING_MS + jitterMs.coerceIn(0L, JITTER_MS)

    sealed interface Verdict {
        /** The failure is outside the class the fast cadence governs. */
        data object NotApplicable : Verdict
        /** The attempt cap, or too little time before the deadline, forbids another early dial. */
        data object Stop : Verdict
        /** Redial after [delayMs]; [remainingMs] is the time left until the deadline. */
        data class Dial(val delayMs: Long, val remainingMs: Long) : Verdict
    }

    fun next(
        failureClass: ConnectDurationClass?,
        attemptsUsed: Int,
        nowMs: Long,
        deadlineMs: Long?,
        jitterMs: Long?,
    ): Verdict {
        // Without a deadline the cadence does not apply, even to a fast failure.
        if (deadlineMs == null ||
            failureClass != ConnectDurationClass.FAST_ESTABLISH_FAILURE
        ) return Verdict.NotApplicable
        // A missing jitter draw falls back to the bare 300 ms spacing.
        val delay = delayMs(jitterMs ?: 0L)
        val remaining = deadlineMs - nowMs
        // Remaining time equal to the delay still stops, as do 4 attempts already used.
        return if (attemptsUsed >= MAX_ATTEMPTS || remaining <= delay) {
            Verdict.Stop
        } else {
            Verdict.Dial(delayMs = delay, remainingMs = remaining)
        }
    }
}
