/*
 * Converts relay setup messages to and from binary frames made of a 4-byte magic prefix, a
 * one-byte type, and then type-specific big-endian fields. encode checks each field's range before
 * writing it, and decode checks the magic, type, exact length and the same ranges, so a frame that
 * decode returns meets encode's rules. Seek checks live in validateSeek, which both directions
 * call. decode accepts the rotating setup type and the seek type only when the caller sets its
 * flags.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.security.SecureRandom

object RelaySetupCodec {
    const val SETUP = 1
    const val READY = 2
    const val FAIL = 3
    const val SETUP_RDI = 4
    const val SEEK = 5
    const val ID_BYTES = 8
    /**
     * 4 magic + 1 type + 6 target + 1 budget + 4 deadline + 8 ID = 24.
     */
    const val SETUP_BYTES = 24
    /**
     * Ready and Fail both use 4 magic + 1 type + 8 ID + 1 trailing byte = 14.
     */
    const val REPLY_BYTES = 14
    /**
     * 4 magic + 1 type + 1 budget + 4 deadline + 8 ID + 8 nonce + 6 token + 1 skip count; each
     * skip entry then adds 2 bytes.
     */
    const val SEEK_BASE_BYTES = 33

    // Every message starts with this 4-byte prefix followed by a one-byte type.
    private val MAGIC = byteArrayOf(0x42, 0x52, 0x53, 0x31)

    /**
     * Throws IllegalArgumentException from require when a field is out of range, so no frame is
     * built from invalid input.
     */
    fun encode(message: RelaySetupMessage): ByteArray =
        when (message) {
            is RelaySetupMessage.Setup -> {
                require(message.target.size == 6) { "Setup target" }
                require(message.target.any { it != 0.toByte() }) { "Setup target is the zero prefix" }
                require(message.budget in 1..4) { "Setup budget" }
                require(message.remainingMs in 2_000..20_000) { "Setup deadline" }
                require(message.setupId.size == ID_BYTES) { "Setup ID" }
                ByteBuffer.allocate(SETUP_BYTES)
                    .put(MAGIC)
                    .put((if (message.rotating) SETUP_RDI else SETUP).toByte())
                    .put(message.target)
                    .put(message.budget.toByte())
                    .putInt(message.remainingMs)
                    .put(message.setupId)
                    .array()
            }
            is RelaySetupMessage.Ready -> {
                require(message.setupId.size == ID_BYTES) { "Setup ID" }
                require(message.relays in 1..4) { "Ready relays" }
                ByteBuffer.allocate(REPLY_BYTES)
                    .put(MAGIC).put(READY.toByte()).put(message.setupId).put(message.relays.toByte()).array()
            }
            is RelaySetupMessage.Fail -> {
                require(message.setupId.size == ID_BYTES) { "Setup ID" }
                ByteBuffer.allocate(REPLY_BYTES)
                    .put(MAGIC).put(FAIL.toByte()).put(message.setupId).put(message.reason.wire.toByte()).array()
            }
            is RelaySetupMessage.Seek -> {
                validateSeek(message)
                // With two skip entries the frame is 33 + 4 = 37 bytes.
                ByteBuffer.allocate(SEEK_BASE_BYTES + message.skip.size * 2)
                    .put(MAGIC)
                    .put(SEEK.toByte())
                    .put(message.budget.toByte())
                    .putInt(message.remainingMs)
                    .put(message.setupId)
                    .put(message.nonce)
                    .put(message.token)
                    .put(message.skip.size.toByte())
                    .also { buffer -> message.skip.forEach(buffer::put) }
                    .array()
            }
        }

    /**
     * Each require here is run by encode before writing and again by decode after parsing.
     */
    private fun validateSeek(message: RelaySetupMessage.Seek) {
        require(message.budget in 1..2) { "Seek budget" }
        require(message.remainingMs in 2_000..20_000) { "Seek deadline" }
        require(message.setupId.size == ID_BYTES) { "Setup ID" }
        require(message.nonce.size == ID_BYTES && message.nonce.any { it != 0.toByte() }) { "Seek nonce" }
        require(message.token.size == 6) { "Seek token" }
        require(message.skip.size <= 3 && message.skip.all { it.size == 2 }) { "Seek skip list" }
        // Entries that map to the same prefixHex value count as duplicates, so the set size falls
        // below the list size.
        require(message.skip.map { prefixHex(it) }.toSet().size == message.skip.size) { "Seek skip list duplicates" }
    }

    fun decode(
        bytes: ByteArray,
        acceptRdi: Boolean = false,
        acceptSeek: Boolean = false
    ): RelaySetupMessage {
        // At least 5 bytes are needed to read the magic and the type byte.
        require(bytes.size >= 5 && bytes.copyOf(4).contentEquals(MAGIC)) { "Relay setup magic" }
        val buffer = ByteBuffer.wrap(bytes)
        buffer.position(4)
        // The mask reads the type as unsigned 0..255, so a high byte is not treated as negative.
        return when (val type = buffer.get().toInt() and 255) {
            SETUP, SETUP_RDI -> {
                require(type == SETUP || acceptRdi) { "Relay setup message $type" }
                require(bytes.size == SETUP_BYTES) { "Relay setup length" }
                // Fields must be read in the order encode wrote them, because the buffer position
                // advances with each read.
                val target = ByteArray(6).also(buffer::get)
                val budget = buffer.get().toInt() and 255
                val remaining = buffer.int
                val setupId = ByteArray(ID_BYTES).also(buffer::get)
                require(target.any { it != 0.toByte() }) { "Setup target is the zero prefix" }
                require(budget in 1..4) { "Setup budget" }
                require(remaining in 2_000..20_000) { "Setup deadline" }
                RelaySetupMessage.Setup(target, budget, remaining, setupId, type == SETUP_RDI)
            }
            READY -> {
                require(bytes.size == REPLY_BYTES) { "Relay ready length" }
                val setupId = ByteArray(ID_BYTES).also(buffer::get)
                val relays = buffer.get().toInt() and 255
                require(relays in 1..4) { "Ready relays" }
                RelaySetupMessage.Ready(setupId, relays)
            }
            FAIL -> {
                require(bytes.size == REPLY_BYTES) { "Relay fail length" }
                val setupId = ByteArray(ID_BYTES).also(buffer::get)
                // A wire code that fromWire does not map to a failure is rejected rather than
                // decoded.
                val reason = RelaySetupFailure.fromWire(buffer.get().toInt() and 255)
                    ?: throw IllegalArgumentException("Relay fail reason")
                RelaySetupMessage.Fail(setupId, reason)
            }
            SEEK -> {
                require(acceptSeek) { "Relay setup message $type" }
                // This base check comes before any field reads, so a short frame fails here
                // instead of causing a buffer underflow.
                require(bytes.size >= SEEK_BASE_BYTES) { "Relay seek length" }
                val budget = buffer.get().toInt() and 255
                val remaining = buffer.int
                val setupId = ByteArray(ID_BYTES).also(buffer::get)
                val nonce = ByteArray(ID_BYTES).also(buffer::get)
                val token = ByteArray(6).also(buffer::get)
                val count = buffer.get().toInt() and 255
                require(count <= 3) { "Seek skip count" }
                // The exact length follows from the count; for example, count 2 requires exactly
                // 37 bytes, so trailing or missing bytes are rejected.
                require(bytes.size == SEEK_BASE_BYTES + count * 2) { "Relay seek length" }
                val skip = List(count) { ByteArray(2).also(buffer::get) }
                // Re-running validateSeek enforces the budget, deadline, non-zero nonce and
                // duplicate rules that the reads above leave unchecked.
                RelaySetupMessage.Seek(budget, remaining, setupId, nonce, token, skip).also(::validateSeek)
            }
            else -> throw IllegalArgumentException("Relay setup message $type")
        }
    }

    /**
     * Produces an ID of ID_BYTES random bytes; callers may pass their own SecureRandom.
     */
    fun newSetupId(random: SecureRandom = SecureRandom()): ByteArray =
        ByteArray(ID_BYTES).also(random::nextBytes)
}
