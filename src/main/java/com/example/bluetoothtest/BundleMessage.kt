/*
 * Encodes and decodes the inner message of a bundle as a fixed run of fields followed by a
 * length-prefixed MIME type and a length-prefixed body. The init checks keep the MIME type within
 * its one-byte length and the reply-to within its 32-byte slot, which encode relies on. decode
 * reads the fields back in the same order and rejects a bad magic, an impossible body length or
 * trailing bytes, while receipt builds a RECEIPT message aimed at a delivered bundle.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/*
 * Inner message:
 *
 *   "BSM1"          4 bytes magic
 *   kind            1 byte  MessageKind wire value
 *   created_ms      8 bytes sender clock, milliseconds
 *   conversation_id 16 bytes
 *   reply_to        32 bytes reply-to bundle id, or zeroes when absent
 *   mime_len        1 byte
 *   mime            mime_len UTF-8 bytes
 *   body_len        4 bytes
 *   body            body_len bytes
 */
data class BundleMessage(
    val kind: MessageKind,
    val createdMs: Long,
    val conversationId: ByteArray,
    val replyTo: ByteArray?,
    val mime: String,
    val body: ByteArray,
) {
    init {
        require(conversationId.size == 16) { "Conversation ID must be 16 bytes" }
        require(replyTo == null || replyTo.size == 32) { "Invalid reply-to" }
        require(mime.toByteArray(Charsets.UTF_8).size <= 255) { "MIME type is too long" }
    }

    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(MAGIC)
        d.writeByte(kind.wireValue)
        d.writeLong(createdMs)
        d.write(conversationId)
        // An absent reply-to becomes 32 zero bytes, and decode turns an all-zero field back into
        // null.
        d.write(replyTo ?: ByteArray(32))
        val mimeBytes = mime.toByteArray(Charsets.UTF_8)
        // writeByte keeps only the low 8 bits, so the 255-byte limit from init is what lets this
        // length read back correctly.
        d.writeByte(mimeBytes.size)
        d.write(mimeBytes)
        d.writeInt(body.size)
        d.write(body)
        return out.toByteArray()
    }

    companion object {
        private val MAGIC = "BSM1".toByteArray(Charsets.US_ASCII)

        /* magic+kind+ts+conv+replyTo+mimeLen+bodyLen = 66 bytes of overhead. */
        const val OVERHEAD_BYTES = 4 + 1 + 8 + 16 + 32 + 1 + 4

        /*
         * Largest body a message may carry.
         */
        val MAX_BODY_BYTES: Int = 2092986

        fun decode(bytes: ByteArray): BundleMessage {
            val d = DataInputStream(ByteArrayInputStream(bytes))
            val magic = ByteArray(4)
            d.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "Invalid message magic" }
            val kind = MessageKind.fromWire(d.readUnsignedByte())
            val createdMs = d.readLong()
            val conversation = ByteArray(16)
            d.readFully(conversation)
            val replyToRaw = ByteArray(32)
            d.readFully(replyToRaw)
            val mimeLen = d.readUnsignedByte()
            val mime = ByteArray(mimeLen)
            d.readFully(mime)
            val bodyLen = d.readInt()
            // For a byte-array stream available() is the count of unread bytes, so a negative
            // length, or one such as 100 with only 40 bytes left, fails here before the buffer is
            // allocated.
            require(bodyLen in 0..d.available()) { "Invalid message body length" }
            val body = ByteArray(bodyLen)
            d.readFully(body)
            // Exactly one message must fill the input, with nothing after the body.
            require(d.available() == 0) { "Trailing message data" }
            return BundleMessage(
                kind = kind,
                createdMs = createdMs,
                conversationId = conversation,
                replyTo = replyToRaw.takeIf { raw -> !raw.all { it == 0.toByte() } },
                mime = mime.toString(Charsets.UTF_8),
                body = body,
            )
        }

        /*
         * Builds a receipt naming a delivered bundle, with the received hour as a
         * big-endian 4-byte body.
         */
        fun receipt(bundleId: ByteArray, receivedHour: Int, nowMs: Long): BundleMessage {
            val body = ByteArray(4)
            for (i in 0 until 4) {
                // Writes the hour big-endian; for example, 0x00012345 gives the bytes 00 01 23 45.
                body[i] = (receivedHour ushr (8 * (3 - i))).toByte()
            }
            // replyTo must be a 32-byte bundle id, or the init check throws.
            return BundleMessage(
                kind = MessageKind.RECEIPT,
                createdMs = nowMs,
                conversationId = ByteArray(16),
                replyTo = bundleId.copyOf(),
                mime = "",
                body = body,
            )
        }
    }
}
