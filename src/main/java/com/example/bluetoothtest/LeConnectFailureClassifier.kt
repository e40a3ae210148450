package com.example.bluetoothtest

/**
 * Chooses a bounded recovery for GATT connection attempts. A stale failure (no status, or status
 * 133, after the stale timeout) is re-scanned. A fast failure can be retried a limited number of
 * times. Anything else gives up.
 */
internal object LeConnectFailureClassifier {
    const val FAST_FAILURE_MS: Long = 20_000L
    const val STALE_TIMEOUT_MS: Long = 25_000L
    const val MAX_FAST_RETRIES: Int = 2

    fun classify(
        elapsedMs: Long,
        status: Int?,
        fastRetriesUsed: Int,
    ): LeConnectFailureAction = when {
        // Checked first, so a stale failure is re-scanned however many fast retries were used.
        elapsedMs >= STALE_TIMEOUT_MS && (status == null || status == 133) ->
            LeConnectFailureAction.RESCAN
        // Failures from 20 to 25 s, or stale ones with another status, give up; for example 22_000
        // ms with status 133 gives GIVE_UP.
        elapsedMs < FAST_FAILURE_MS && fastRetriesUsed < MAX_FAST_RETRIES ->
            LeConnectFailureAction.RETRY
        else -> LeConnectFailureAction.GIVE_UP
    }

    fun line(
        link: String,
        elapsedMs: Long,
        status: Int?,
        action: LeConnectFailureAction,
    ): String = "BENCHMARK le_connect_failure: link=$link | elapsedMs=$elapsedMs " +
        "| status=${status ?: "none"} | action=${action.name.lowercase()}"
}
