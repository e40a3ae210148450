package com.example.bluetoothtest

/**
 * Pure timeout predicates + status-text helpers for the ring-timeout path.
 * No Android dependencies.
 */
object CallRingTimeout {
    /** Caller stops waiting after this long without an answer. */
    const val CALLER_MS = 60_000L

    /** Callee is offered the call for this long before it counts as missed. */
    const val CALLEE_MS = 65_000L

    /** A cancel this close to the callee timeout already counts as missed. */
    private const val MISSED_MARGIN_MS = 5_000L

    const val NO_ANSWER_MESSAGE = "No answer"
    const val MISSED_MESSAGE = "Missed call"
    const val CALLER_CANCELLED_MESSAGE = "Caller cancelled"

    /**
     * Inclusive: the caller expires at exactly 60_000 ms.
     */
    fun callerExpired(enabled: Boolean, phase: PrivateCallPhase, ringingSinceMs: Long, nowMs: Long): Boolean =
        enabled &&
            phase == PrivateCallPhase.OUTGOING_RINGING &&
            nowMs - ringingSinceMs >= CALLER_MS

    /**
     * Runs 5 s longer than the caller's window.
     */
    fun calleeExpired(enabled: Boolean, phase: PrivateCallPhase, ringingSinceMs: Long, nowMs: Long): Boolean =
        enabled &&
            phase == PrivateCallPhase.INCOMING_RINGING &&
            nowMs - ringingSinceMs >= CALLEE_MS

    /**
     * Text the receiver shows when the caller hangs up mid-ring: a cancel at
     * or near the callee's own ring timeout counts as a missed call.
     */
    fun cancelledMessage(enabled: Boolean, rangMs: Long?): String =
        if (enabled && rangMs != null && rangMs >= CALLEE_MS - MISSED_MARGIN_MS) {
            // Threshold is 65_000 - 5_000 = 60_000 ms, equal to CALLER_MS, so a caller hitting its
            // own timeout shows as missed.
            MISSED_MESSAGE
        } else {
            // Also taken when disabled or when rangMs is null.
            CALLER_CANCELLED_MESSAGE
        }
}
