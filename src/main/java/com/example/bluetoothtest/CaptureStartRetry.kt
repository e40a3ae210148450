package com.example.bluetoothtest

/**
 * Bounded retry for capture starts. Owns attempt counting, backoff, and the
 * cancellation re-check between attempts — the caller owns the state machine and
 * supplies the hooks.
 */
class CaptureStartRetry(
    val attempts: Int = ATTEMPTS,
    val backoffMs: Long = BACKOFF_MS,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    /**
     * Resumes an attempt sequence at [firstAttempt] (1-based). [keepGoing] is re-checked
     * before each attempt and again after any backoff sleep, so a stop aborts the
     * remaining attempts. Returns the successful attempt number, or null when the
     * attempts run out or [keepGoing] turns false.
     */
    fun runFrom(
        firstAttempt: Int,
        keepGoing: () -> Boolean = { true },
        tryStart: (attempt: Int) -> Boolean,
    ): Int? {
        var attempt = firstAttempt
        // A firstAttempt beyond attempts returns null without calling tryStart.
        while (attempt <= attempts && keepGoing()) {
            // Only attempt 1 skips backoff; resuming at a later attempt sleeps first. With the
            // defaults, three failures cost two 250 ms sleeps.
            if (attempt > 1) {
                sleep(backoffMs)
            }
            // Re-checked after the sleep, so a stop during backoff skips the pending attempt.
            if (!keepGoing()) return null
            if (tryStart(attempt)) return attempt
            attempt++
        }
        return null
    }

    companion object {
        const val ATTEMPTS = 3
        const val BACKOFF_MS = 250L
    }
}
