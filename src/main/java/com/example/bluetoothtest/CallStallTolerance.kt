package com.example.bluetoothtest

/**
 * Call-stall policy: decides from the receive silence and the local send progress whether a
 * call stays OK, is reported as a poor connection, or is ended.
 */
object CallStallTolerance {

    /** Receive silence at which a call ends unless it is still actively sending. */
    const val SILENCE_LIMIT_NS = 8_000_000_000L

    /** Receive silence tolerated while the local send path is still making progress. */
    const val TOLERANCE_NS = 14_000_000_000L

    /** Below this silence the call is still treated as live. */
    const val POOR_AFTER_NS = 3_000_000_000L

    /** Send progress newer than this counts as an active send. */
    const val SEND_FRESH_NS = 2_000_000_000L

    /**
     * OK  = keep the call.
     * POOR = keep the call, but report a poor connection.
     * END = end the call.
     */
    enum class Verdict { OK, POOR, END }

    /**
     * Disabled policy: END from 8 s of silence. Enabled: OK under 3 s, then POOR; from 8 s END
     * unless a send progressed within 2 s and silence is under 14 s.
     */
    fun verdict(
        enabled: Boolean,
        nowNs: Long,
        lastReceivedNs: Long,
        lastSendProgressNs: Long,
    ): Verdict {
        val silentNs = nowNs - lastReceivedNs
        // With the policy off there is never a POOR verdict and send progress is ignored.
        if (!enabled) {
            return if (silentNs >= SILENCE_LIMIT_NS) Verdict.END else Verdict.OK
        }
        if (silentNs < POOR_AFTER_NS) return Verdict.OK
        if (silentNs >= SILENCE_LIMIT_NS) {
            val sendFresh = nowNs - lastSendProgressNs < SEND_FRESH_NS
            // Example: 10 s silent with send progress 1 s ago gives POOR; 14 s silent always ends.
            return if (sendFresh && silentNs < TOLERANCE_NS) {
                Verdict.POOR
            } else {
                Verdict.END
            }
        }
        return Verdict.POOR
    }

    fun line(phase: String, silentMs: Long, sendAgeMs: Long, callId: String?): String =
        "BENCHMARK call_stall: phase=$phase | silentMs=$silentMs | sendAgeMs=$sendAgeMs | toleranceMs=${TOLERANCE_NS / 1_000_000L} | " +
            "callId=${callId ?: "?"}"
}
