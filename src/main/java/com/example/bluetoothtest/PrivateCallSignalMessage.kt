/*
 * Checks, writes and reads the fixed-size binary signal exchanged for a private call. The
 * constructor's init block enforces every field rule. decode builds its result through that same
 * constructor, so bytes from the wire pass the same checks as locally made messages. encode and
 * decode share one 19-byte big-endian layout, and a valid message survives the round trip
 * unchanged.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.util.UUID

data class PrivateCallSignalMessage(
    val callId: UUID,
    val signal: PrivateCallSignal,
    val reason: PrivateCallReason = PrivateCallReason.NONE,
    val relayHops: Int = 0
) {
    /**
     * Any construction that breaks a rule throws IllegalArgumentException, whether it comes from
     * decode or from local code.
     */
    init {
        require(callId != EMPTY_CALL_ID) { "A private call needs a non-zero call ID" }
        require(relayHops in 0..MAX_RELAY_HOPS) { "Invalid private-call relay count" }
        // A relay count above zero is only allowed on INVITE, so every other signal must be built
        // with relayHops = 0.
        require(signal == PrivateCallSignal.INVITE || relayHops == 0) {
            "Only a private-call invitation can carry its relay count"
        }
        // Because reason defaults to NONE, building a DECLINE or HANG_UP without passing a reason
        // always throws here.
        when (signal) {
            PrivateCallSignal.DECLINE -> require(
                reason == PrivateCallReason.REJECTED ||
                    reason == PrivateCallReason.BUSY ||
                    reason == PrivateCallReason.UNSUPPORTED
            ) {
                "A declined call needs a decline reason"
            }
            PrivateCallSignal.HANG_UP -> require(
                reason == PrivateCallReason.NORMAL || reason == PrivateCallReason.ERROR
            ) {
                "A hang-up needs a terminal reason"
            }
            else -> require(reason == PrivateCallReason.NONE) {
                "$signal cannot carry a reason"
            }
        }
    }

    /** The wire form: call ID (16 bytes), signal, reason and relay count (one byte each). */
    fun encode(): ByteArray =
        ByteBuffer.allocate(WIRE_BYTES)
            .putLong(callId.mostSignificantBits)
            .putLong(callId.leastSignificantBits)
            .put(signal.wire.toByte())
            .put(reason.wire.toByte())
            .put(relayHops.toByte())
            .array()

    companion object {
        const val MAX_RELAY_HOPS = 15
        private const val WIRE_BYTES = 19

        /**
         * Reads [encode]'s form. A wrong length, an unknown signal or reason, or a combination the
         * rules above refuse throws IllegalArgumentException.
         */
        fun decode(bytes: ByteArray): PrivateCallSignalMessage {
            // The expected size is 16 + 1 + 1 + 1 = 19 bytes, and any other length is refused
            // before anything is read.
            require(bytes.size == WIRE_BYTES) { "Invalid private-call signal length ${bytes.size}" }
            val buffer = ByteBuffer.wrap(bytes)
            // Kotlin evaluates arguments left to right, so the first long becomes the most
            // significant bits, the same order encode writes them in.
            val callId = UUID(buffer.long, buffer.long)
            // Masking with 0xff reads the byte as unsigned. For example, byte 0x80 becomes 128,
            // not -128, and a relay byte of 200 reaches init as 200, which the 0..15 check
            // rejects.
            val signal = buffer.get().toInt() and 0xff
            val reason = buffer.get().toInt() and 0xff
            return PrivateCallSignalMessage(
                callId,
                requireNotNull(PrivateCallSignal.fromWire(signal)) { "Unknown private-call signal $signal" },
                requireNotNull(PrivateCallReason.fromWire(reason)) { "Unknown private-call reason $reason" },
                buffer.get().toInt() and 0xff,
            )
        }
    }
}
