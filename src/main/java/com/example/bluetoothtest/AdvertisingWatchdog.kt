package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Decides what to do when an advertising set the app did not stop goes away.
 *
 * A disable is first given [GRACE_MS] to come back by itself (the stack disables a connectable
 * set for an instant to rotate its address); a stop, or a disable that outlives the grace, is
 * restarted with back-off 1, 2, 4, 8, 16 s, at most [MAX_RESTARTS] restarts in
 * [RESTART_WINDOW_MS]; past that the watchdog gives up and the owner's lost-handling takes over.
 */
class AdvertisingWatchdog(
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    /** What the owner of the set does next. */
    sealed class Decision {
        /** Nothing to do: the set came back or nothing was lost. */
        data object None : Decision()

        /** Check again ([onGraceElapsed]) after [ms]. */
        data class WaitGrace(val ms: Long) : Decision()

        /** The outcome of a loss that is not waited out: a restart or giving up. */
        sealed class Verdict : Decision()

        /** Start the set again after [delayMs]. */
        data class Restart(val delayMs: Long, val reason: String) : Verdict()

        /** No more restarts; [reason] says why. */
        data class GiveUp(val reason: String) : Verdict()
    }

    private val restarts = ArrayDeque<Long>()
    private var attempt = 0
    private var disabledAtMs: Long? = null

    /**
     * The set is enabled again. Returns how long it was disabled when a disable was pending
     * (the trace of an address rotation), else null. A successful enable ends a recovery run.
     */
    @Synchronized
    fun onEnabled(): Long? {
        attempt = 0
        val since = disabledAtMs ?: return null
        disabledAtMs = null
        return clock() - since
    }

    /** The stack disabled the set without being asked: wait out the grace first. */
    @Synchronized
    fun onUnexpectedDisable(): Decision {
        if (disabledAtMs == null) disabledAtMs = clock()
        return Decision.WaitGrace(GRACE_MS)
    }

    /** The grace of a disable elapsed: restart unless the set was enabled meanwhile. */
    @Synchronized
    fun onGraceElapsed(): Decision {
        if (disabledAtMs == null) return Decision.None
        disabledAtMs = null
        attempt = 0
        return plan("disabled_past_grace")
    }

    /** The set stopped (or failed to enable) without being asked. */
    @Synchronized
    fun onUnexpectedStop(): Decision.Verdict {
        disabledAtMs = null
        attempt = 0
        return plan("stopped")
    }

    /** A planned restart did not bring the set back. */
    @Synchronized
    fun onRestartFailed(): Decision.Verdict = plan("restart_failed")

    private fun plan(reason: String): Decision.Verdict {
        val now = clock()
        // Restarts older than the window no longer count against the cap.
        while (restarts.isNotEmpty() && now - restarts.first() >= RESTART_WINDOW_MS) restarts.removeFirst()
        if (restarts.size >= MAX_RESTARTS) {
            return Decision.GiveUp("$MAX_RESTARTS restarts in ${RESTART_WINDOW_MS / 60_000} min")
        }
        restarts.addLast(now)
        val delay = backoffMs(attempt)
        attempt++
        return Decision.Restart(delay, reason)
    }

    companion object {
        /** How long a disabled set may stay disabled before it counts as lost. */
        const val GRACE_MS = 4_000L
        const val MAX_RESTARTS = 5
        const val RESTART_WINDOW_MS = 10 * 60_000L
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 16_000L

        private fun backoffMs(failures: Int): Long =
            (BASE_BACKOFF_MS shl failures.coerceIn(0, 4)).coerceAtMost(MAX_BACKOFF_MS)

        /**
         * Wait before retrying a set that failed to start, by the count of failed starts (1 s,
         * 2 s, ... up to 16 s). A refusal for too many advertisers means other holders own the
         * slots, so it waits the longest step at once.
         */
        fun startFailureBackoffMs(failedStarts: Int, tooMany: Boolean): Long =
            if (tooMany) MAX_BACKOFF_MS else backoffMs(failedStarts - 1)
    }
}
