package com.example.bluetoothtest

/**
 * Watchdog for a satellite link that has gone silent mid-handshake. When no protocol progress has
 * been seen for [stallMs], [stalledFor] reports the silence so the caller can close the link. Once
 * the handshake completes the guard is stopped and idle time no longer counts as a stall.
 */
class RelayChildStallGuard(
    startedAtMs: Long,
    private val stallMs: Long = DEFAULT_STALL_MS,
) {
    private var lastProgressMs = startedAtMs
    private var completedAtMs: Long? = null
    private val startedMs = startedAtMs
    private var maxSilentMs = 0L

    /** Records handshake progress (a received phone frame / advanced step) so the stall timer resets. */
    @Synchronized fun onProgress(nowMs: Long) {
        // The gap is taken before lastProgressMs moves. An earlier nowMs gives a negative gap,
        // which maxOf drops, and it cannot move the timer back.
        maxSilentMs = maxOf(maxSilentMs, nowMs - lastProgressMs)
        lastProgressMs = maxOf(lastProgressMs, nowMs)
    }

    /** Stops the guard once the child has an authenticated connection. */
    @Synchronized fun complete(nowMs: Long) {
        // Only the first call counts. Later calls leave handshakeMs and maxSilentMs fixed.
        if (completedAtMs == null) {
            // The silence since the last progress signal counts toward the maximum too.
            maxSilentMs = maxOf(maxSilentMs, nowMs - lastProgressMs)
            completedAtMs = nowMs
        }
    }

    @Synchronized fun isOpen(): Boolean = completedAtMs == null

    /**
     * The time elapsed between construction and completion — null while the guard is still open.
     * Measured from construction, so this is the whole walk the attempt took.
     */
    @Synchronized fun handshakeMs(): Long? = completedAtMs?.let { it - startedMs }

    /**
     * The largest gap between progress signals the guard saw, settled at completion.
     */
    @Synchronized fun maxSilentMs(): Long = maxSilentMs

    /**
     * Returns the silence duration once the link has been quiet past the threshold, or null while it is
     * still making progress or the guard has completed.
     */
    @Synchronized fun stalledFor(nowMs: Long): Long? {
        if (completedAtMs != null) return null
        val silent = nowMs - lastProgressMs
        // Inclusive: with the 2000 ms default, exactly 2000 ms of silence already reports a stall.
        return if (silent >= stallMs) silent else null
    }

    companion object {
        /** Silence during the handshake after which the link is treated as stalled. */
        const val DEFAULT_STALL_MS = 2_000L

        /** How often the watcher re-checks. Well under DEFAULT_STALL_MS so a stall is caught promptly. */
        const val POLL_MS = 250L
    }
}
