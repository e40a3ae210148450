/*
 * Tracks the records of a relayed call once the relay is ready. It reports a deadline breach if no
 * end-to-end handshake arrives within 10 s, or no callee content within 20 s. The flags are
 * volatile so that writes from onRecord are visible to violation on other threads.
 */
package com.example.bluetoothtest

/** Deadlines for one relayed call. */
internal class RelayChainGuard(private val readyNs: Long) {
    @Volatile
    private var handshakeSeen = false
    @Volatile
    private var answerSeen = false

    fun onRecord(fromCaller: Boolean, type: SecureRecordType) {
        when (type) {
            SecureRecordType.END_TO_END_HANDSHAKE -> handshakeSeen = true
            // Only content coming from the callee side counts as an answer.
            SecureRecordType.END_TO_END_CONTENT -> if (!fromCaller) answerSeen = true
            else -> Unit
        }
    }

    fun violation(nowNs: Long): String? {
        val ageMs = (nowNs - readyNs) / 1_000_000L
        // The handshake check comes first. At 12 s with nothing seen, the handshake message is
        // returned. At 15 s with the handshake seen but no answer, the result stays null until 20
        // s have passed.
        return when {
            !handshakeSeen && ageMs > HANDSHAKE_MS -> "No end-to-end handshake within 10 s of the relay being ready"
            !answerSeen && ageMs > ANSWER_MS -> "No answer from the callee within 20 s of the relay being ready"
            else -> null
        }
    }

    val satisfied: Boolean
        get() = handshakeSeen && answerSeen

    companion object {
        const val HANDSHAKE_MS = 10_000L
        const val ANSWER_MS = 20_000L
    }
}
