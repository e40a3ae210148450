/*
 * Defines a renewal capability flag and a binary codec for four fixed-length renewal records.
 * advertise sets the flag on local capabilities, while negotiated and bothSigned test it on a peer
 * or on both sides. encode writes an op byte, a big-endian ticket, then a role byte, reason byte
 * or sequence. decode picks the expected length from the op, checks that exact size and a nonzero
 * ticket, then validates the tail before building the Message.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

/** Renewal capability bit plus the fixed-length renewal records. */
object CallRenewalWire {
    /**
     * Value 16 within transportMask; advertise ORs it in and the two checks test it.
     */
    const val CAPABILITY_BIT = 1 shl 4

    const val OP_OFFER = 1
    const val OP_ARMED = 2
    const val OP_REFUSED = 3
    const val OP_BIND = 4

    /**
     * Wire codes run 1 to 7; of throws for any other code, so decode fails on an unknown reason.
     */
    enum class Reason(val wire: Int) {
        NOT_DIRECT(1),
        LIMIT(2),
        SERVER_REGISTRATION(3),
        ADVERTISING(4),
        COLLISION(5),
        DISABLED(6),
        ABANDONED(7);

        val label: String get() = name.lowercase()

        companion object {
            fun of(wire: Int): Reason =
                entries.firstOrNull { it.wire == wire }
                    ?: throw IllegalArgumentException("Invalid renewal reason $wire")
        }
    }

    sealed class Message {
        abstract val ticket: Long
    }

    data class Offer(override val ticket: Long, val role: Int) : Message()
    data class Armed(override val ticket: Long) : Message()
    data class Refused(override val ticket: Long, val reason: Reason) : Message()
    data class Bind(override val ticket: Long, val nextSequence: Long) : Message()

    fun advertise(base: NodeCapabilities, enabled: Boolean): NodeCapabilities =
        if (enabled) base.copy(transportMask = base.transportMask or CAPABILITY_BIT) else base

    /**
     * Only the local enabled flag and the peer's bit count here, whereas bothSigned reads the bit
     * from both masks.
     */
    fun negotiated(enabled: Boolean, peer: NodeCapabilities): Boolean =
        enabled && peer.transportMask and CAPABILITY_BIT != 0

    fun bothSigned(local: NodeCapabilities, peer: NodeCapabilities): Boolean =
        local.transportMask and CAPABILITY_BIT != 0 &&
            peer.transportMask and CAPABILITY_BIT != 0

    fun encode(message: Message): ByteArray {
        // Both encode and decode reject a zero ticket.
        require(message.ticket != 0L) { "A renewal ticket is never zero" }
        return when (message) {
            is Offer -> {
                require(message.role == 0 || message.role == 1) { "Invalid renewal role" }
                // Sizes are op byte plus 8-byte ticket plus tail: 1+8+1 = 10 here, 9 for Armed,
                // 1+8+8 = 17 for Bind.
                ByteBuffer.allocate(10).put(OP_OFFER.toByte()).putLong(message.ticket)
                    .put(message.role.toByte()).array()
            }
            is Armed -> ByteBuffer.allocate(9).put(OP_ARMED.toByte()).putLong(message.ticket).array()
            is Refused -> ByteBuffer.allocate(10).put(OP_REFUSED.toByte()).putLong(message.ticket)
                .put(message.reason.wire.toByte()).array()
            is Bind -> ByteBuffer.allocate(17).put(OP_BIND.toByte()).putLong(message.ticket)
                .putLong(message.nextSequence).array()
        }
    }

    // Record layout: op byte, 8-byte ticket, then a role/reason byte or the next sequence.
    fun decode(payload: ByteArray): Message {
        require(payload.isNotEmpty()) { "Empty renewal record" }
        val buffer = ByteBuffer.wrap(payload)
        // Masking reads the op as unsigned, so byte 0xFF gives 255, not -1, and ends in the
        // unknown-op branch.
        val op = buffer.get().toInt() and 0xff
        val expected = when (op) {
            OP_OFFER, OP_REFUSED -> 10
            OP_ARMED -> 9
            OP_BIND -> 17
            else -> throw IllegalArgumentException("Unknown renewal op $op")
        }
        // An exact length check rejects both truncated and padded records before any field is
        // read; a 9-byte Offer fails here, not with a buffer underflow.
        require(payload.size == expected) { "Invalid renewal record length ${payload.size} for op $op" }
        val ticket = buffer.getLong()
        require(ticket != 0L) { "Zero renewal ticket" }
        return when (op) {
            OP_OFFER -> {
                val role = buffer.get().toInt() and 0xff
                require(role == 0 || role == 1) { "Invalid renewal role $role" }
                Offer(ticket, role)
            }
            OP_ARMED -> Armed(ticket)
            OP_REFUSED -> Refused(ticket, Reason.of(buffer.get().toInt() and 0xff))
            else -> {
                val sequence = buffer.getLong()
                // The sequence is a signed long, so a zero value or one with its top bit set is
                // rejected.
                require(sequence > 0) { "Invalid renewal sequence" }
                Bind(ticket, sequence)
            }
        }
    }
}
