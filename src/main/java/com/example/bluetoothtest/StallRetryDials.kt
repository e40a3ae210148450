package com.example.bluetoothtest

/**
 * Redials of a GATT video attempt that carries the stall-retry deadline (the redial after a
 * stalled setup): every failure but a fast establishment failure (which [FastEstablishDials]
 * paces) is dialled again after [DELAY_MS], under a 4-attempt cap and only while a dial still has
 * room before the deadline.
 */
object StallRetryDials {
    const val DELAY_MS = 500L
    const val MAX_ATTEMPTS = 4
    /** The least time an attempt needs after its delay to be worth making. */
    const val MIN_ATTEMPT_MS = 600L

    sealed interface Verdict {
        /** No stall-retry deadline, or a failure the fast cadence owns. */
        data object NotApplicable : Verdict
        /** The cap, or too little time before the deadline, forbids another stall dial. */
        data object Stop : Verdict
        /** Redial after [delayMs]; [remainingMs] is the time left until the deadline. */
        data class Dial(val delayMs: Long, val remainingMs: Long) : Verdict
    }

    fun next(failureClass: ConnectDurationClass?, attempt: Int, nowMs: Long, deadlineMs: Long?): Verdict {
        if (deadlineMs == null || failureClass == ConnectDurationClass.FAST_ESTABLISH_FAILURE) {
            return Verdict.NotApplicable
        }
        val remaining = deadlineMs - nowMs
        return if (attempt >= MAX_ATTEMPTS || remaining < DELAY_MS + MIN_ATTEMPT_MS) {
            Verdict.Stop
        } else {
            Verdict.Dial(DELAY_MS, remaining)
        }
    }
}
