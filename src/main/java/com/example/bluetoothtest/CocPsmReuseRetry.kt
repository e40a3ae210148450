package com.example.bluetoothtest

import java.io.IOException

/**
 * Decides whether a failed LE CoC open may be replayed against the same PSM,
 * and formats the benchmark line for that replay.
 */
object CocPsmReuseRetry {

    /** Longest time, in ms, the last open may have run and still count as a
     *  fast failure that is worth replaying. */
    const val FAST_FAIL_MS = 3_000L

    /** Minimum time, in ms, that must remain before the deadline for a replay. */
    const val ROOM_MS = 3_000L

    /** Whether the failed open may be replayed against its own PSM.
     *  `deadlineRemainingMs` of `null` means there is no absolute deadline. */
    fun shouldRetry(error: Throwable, attemptElapsedMs: Long, deadlineRemainingMs: Long?): Boolean {
        // Only I/O failures other than a connect timeout are replayed; any other throwable is
        // never retried.
        if (error !is IOException || error is CocConnectTimeoutException) return false
        // Negative elapsed times are refused as well; exactly 3000 ms still counts as a fast
        // failure.
        if (attemptElapsedMs !in 0L..FAST_FAIL_MS) return false
        // A null deadline skips this check; 2999 ms left refuses the replay, 3000 ms allows it.
        if (deadlineRemainingMs != null && deadlineRemainingMs < ROOM_MS) return false
        return true
    }

    fun line(owner: String, failedAfterMs: Long, error: Throwable, aclDown: Boolean, waitedMs: Long): String =
        "BENCHMARK coc_psm_reuse_retry: owner=$owner | failedAfterMs=$failedAfterMs | " +
            "error=${error.javaClass.simpleName} | aclDown=$aclDown | aclWaitMs=$waitedMs"
}
