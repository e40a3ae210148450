package com.example.bluetoothtest

/**
 * Pure decisions for recovering an unreadable verified-contact store:
 * which banner the person sees and when the store is checked again.
 */
object VerifiedStoreRecovery {
    /** First wait before rechecking the store. */
    const val FIRST_RETRY_MS = 2_000L

    /** Longest wait between rechecks. */
    const val MAX_RETRY_MS = 60_000L

    /** Exponential backoff with a hard ceiling. */
    fun retryDelayMs(consecutiveFailures: Int): Long {
        // Zero or negative failures count as the first. The cap of 16 keeps the shift within Long.
        // Example: 1 gives 2000, 3 gives 8000, 6 gives 64000 clamped to 60000.
        val doublings = (consecutiveFailures - 1).coerceIn(0, 16)
        return minOf(MAX_RETRY_MS, FIRST_RETRY_MS shl doublings)
    }

    /** Which banner to show, given what the store last reported. */
    fun banner(cause: StoreUnreadableCause?): StoreBanner = when {
        cause == null -> StoreBanner.NONE
        // Transient causes clear up on retry, so no reset is offered.
        cause.transient -> StoreBanner.RETRYING
        else -> StoreBanner.RESET_REQUIRED
    }

    /**
     * How long the UI should wait before asking the store again, or `null` when it
     * should not ask at all. A short pad is added after the retry is due.
     */
    fun nextCheckInMs(banner: StoreBanner, retryDueInMs: Long?): Long? =
        if (banner == StoreBanner.RETRYING) (retryDueInMs ?: 0L).coerceAtLeast(0L) + 250L else null
}
