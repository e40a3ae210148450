package com.example.bluetoothtest

/** Rules for automatic direct outbox work. */
object OutboxStatusRules {

    /** Returns the automatic status for one bundle state.
     *
     * [carried] is true while a carried copy exists.
     * [maxAttempts] marks queued messages as FAILED when retries are exhausted.
     */
    fun status(
        state: BundleState,
        attempts: Int,
        carried: Boolean,
        maxAttempts: Int,
    ): OutboxStatus? = when (state) {
        // Handing off counts as delivered for automatic status. Any state not listed below gets no
        // automatic status (null).
        BundleState.DELIVERED,
        BundleState.HANDED,
        -> OutboxStatus.DELIVERED
        BundleState.FAILED -> OutboxStatus.FAILED
        BundleState.QUEUED -> when {
            // Checked before the attempt limit, so a carried copy shows CARRIED even after retries
            // are exhausted.
            carried -> OutboxStatus.CARRIED
            attempts >= maxAttempts -> OutboxStatus.FAILED
            else -> OutboxStatus.QUEUED
        }

        else -> null
    }

    /** Returns true when a synchronization outcome should spend one retry token.
     *
     * Suspensions and rate limiting do not spend tokens. Timeouts, interruptions and failures
     * spend one only when no chunk was sent.
     */
    fun countsAsAttempt(
        outcome: StoreForwardSyncOutcome,
        chunksSent: Int,
    ): Boolean = when (outcome) {
        // A completed sync always spends one token.
        StoreForwardSyncOutcome.COMPLETE -> true
        // Any sent chunk counts as progress, so a partial sync spends no token.
        StoreForwardSyncOutcome.TIMEOUT,
        StoreForwardSyncOutcome.INTERRUPTED,
        StoreForwardSyncOutcome.FAILED,
        -> chunksSent == 0
        StoreForwardSyncOutcome.SUSPENDED_LOCAL,
        StoreForwardSyncOutcome.SUSPENDED_BY_PEER,
        StoreForwardSyncOutcome.RATE_LIMITED,
        -> false
    }
}
