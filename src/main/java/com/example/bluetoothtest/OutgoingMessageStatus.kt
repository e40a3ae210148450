/*
 * Turns a bundle state, plus an optional automatic outbox status with its attempt count, into a
 * string resource and format arguments for showing an outgoing message.
 */
package com.example.bluetoothtest

object OutgoingMessageStatus {
    fun of(
        state: BundleState?,
        auto: Pair<OutboxStatus, Int>?,
        damaged: Boolean,
        maxAttempts: Int,
    ): OutgoingStatus = when (state) {
        // A missing state shows as damaged or expired, depending on the damaged flag.
        null -> OutgoingStatus(
            if (damaged) R.string.messages_status_damaged else R.string.messages_status_expired,
        )
        BundleState.QUEUED -> when (auto?.first) {
            OutboxStatus.FAILED -> OutgoingStatus(
                R.string.messages_status_failed_attempts,
                listOf(auto.second),
            )
            OutboxStatus.CARRIED -> OutgoingStatus(R.string.messages_status_courier)
            else -> if ((auto?.second ?: 0) > 0) {
                OutgoingStatus(
                    R.string.messages_status_attempt,
                    listOf(auto?.second ?: 0, maxAttempts),
                )
            } else {
                OutgoingStatus(R.string.messages_status_waiting)
            }
        }
        BundleState.HANDED -> OutgoingStatus(R.string.messages_status_handed)
        BundleState.DELIVERED -> OutgoingStatus(R.string.messages_status_delivered)
        BundleState.FAILED -> OutgoingStatus(R.string.messages_status_damaged)
        else -> OutgoingStatus(R.string.messages_status_waiting)
    }
}
