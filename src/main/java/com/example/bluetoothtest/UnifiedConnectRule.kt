package com.example.bluetoothtest

/**
 * Shared connect-and-retry rule: one time budget, a per-attempt timeout
 * floor, and the log line for each attempt.
 */
object UnifiedConnectRule {

    /** Total time a connect and its retries may take. */
    const val BUDGET_MS = 11_000L

    /** Shortest timeout an attempt is clipped to. */
    const val MIN_ATTEMPT_MS = 2_000L

    const val CONNECT_PHASE_MS = 5_500L

    const val HELPER_REPLY_RESERVE_MS = 3_000L

    const val CONNECT_ROOM_MS = 600L

    /** Absolute end of the connect window: the earlier of the rule's budget and the caller's deadline. */
    fun endMs(startedMs: Long, deadline: SetupDeadline?): Long {
        // For example, starting at 1_000 gives a budget end of 12_000.
        val budgetEnd = startedMs + BUDGET_MS
        // With no caller deadline, only the rule's budget applies.
        val callerEnd = deadline?.endMs ?: Long.MAX_VALUE
        return minOf(budgetEnd, callerEnd)
    }

    /**
     * The timeout an attempt actually gets: the request capped at what is left
     * before [endMs], never below [MIN_ATTEMPT_MS]. A nonpositive request gets
     * all that is left.
     */
    fun clipMs(timeoutMs: Long, endMs: Long, nowMs: Long): Long {
        val floorMs = MIN_ATTEMPT_MS
        // The floor applies even after endMs has passed. For example, with end 10_000 and now
        // 9_000, a request of 5_000 gets 2_000, so the attempt can run past endMs.
        val leftMs = (endMs - nowMs).coerceAtLeast(floorMs)
        // With end 20_000 and now 10_000, a request of 3_000 stays 3_000, and a request of 0 gets
        // 10_000.
        return if (timeoutMs <= 0L) leftMs else minOf(timeoutMs, leftMs)
    }

    /** Log line for one connect attempt; a null [failureClass] prints `none`. */
    fun line(
        link: String,
        peerTail: String,
        attempt: Int,
        failureClass: ConnectDurationClass?,
        action: String,
        delayMs: Long,
        elapsedMs: Long,
        leftMs: Long,
    ): String =
        "BENCHMARK unified_connect_retry: link=$link" +
            " | peer=...$peerTail" +
            " | failedAttempt=$attempt" +
            " | class=${failureClass?.label ?: "none"}" +
            " | action=$action" +
            " | delayMs=$delayMs" +
            " | elapsedMs=$elapsedMs" +
            " | leftMs=$leftMs"
}
