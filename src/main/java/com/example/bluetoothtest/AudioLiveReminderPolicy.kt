package com.example.bluetoothtest

/**
 * The pure decision behind the periodic "still broadcasting?" prompt.
 *
 * Reminds when EITHER 2 h have passed since the sender was last present,
 * OR no listener has been connected for 30 min. An open reminder left
 * unanswered for 5 min stops the stream; [onUserPresent] acknowledges it
 * and restarts the clocks.
 */
class AudioLiveReminderPolicy(
    startMs: Long,
) {
    companion object {
        const val TOTAL_MS: Long = 2L * 60 * 60 * 1000
        const val NO_LISTENER_MS: Long = 30L * 60 * 1000
        /** How long a reminder may stay unanswered before the stream stops. */
        const val UNANSWERED_STOP_MS: Long = 5L * 60 * 1000
    }

    enum class Action { NONE, REMIND, STOP }

    private var lastAnsweredMs = startMs
    /**
     * The clock starts running at start, so a stream nobody joins reminds after 30 min.
     */
    private var emptySinceMs: Long? = startMs
    private var remindedAtMs: Long? = null

    /** Current listener count; starts the no-listener clock when it is zero. */
    @Synchronized
    fun onListeners(count: Int, nowMs: Long) {
        if (count > 0) {
            // Any listener resets the clock. Empty time is not summed across gaps.
            emptySinceMs = null
        } else if (emptySinceMs == null) {
            emptySinceMs = nowMs
        }
    }

    /** Sender present: acknowledges an open prompt and restarts the
     *  running clocks. */
    @Synchronized
    fun onUserPresent(nowMs: Long) {
        lastAnsweredMs = nowMs
        remindedAtMs = null
        // Restarts the no-listener clock only when it is running.
        if (emptySinceMs != null) emptySinceMs = nowMs
    }

    @Synchronized
    fun decide(nowMs: Long): Action {
        // An open reminder blocks new ones. After 5 min, STOP is returned on every call, because
        // remindedAtMs stays set.
        remindedAtMs?.let { at ->
            return if (nowMs - at >= UNANSWERED_STOP_MS) Action.STOP else Action.NONE
        }
        val absent = nowMs - lastAnsweredMs >= TOTAL_MS
        val noOne = emptySinceMs?.let { nowMs - it >= NO_LISTENER_MS } == true
        if (!absent && !noOne) return Action.NONE
        // Starts the unanswered clock.
        remindedAtMs = nowMs
        return Action.REMIND
    }
}
