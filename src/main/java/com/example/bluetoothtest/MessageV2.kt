/*
 * Holds one Messaging v2 inner message and converts it to and from the BSM2 byte layout above. The
 * constructor checks every field, so a message built in code and one rebuilt by decode meet the
 * same rules. encode writes the fields in layout order with no length prefixes except the body's.
 * decode reads them back in the same order and turns any failed check or short read into
 * MessageV2Invalid. Numbers are big-endian, as DataOutputStream writes them.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

/*
 * Messaging v2 inner message:
 *
 *   "BSM2"             4 bytes magic
 *   kind               1 byte  V2Kind wire value
 *   flags              1 byte  (only WANT_READ_RECEIPT is defined)
 *   created_ms         8 bytes sender clock, milliseconds
 *   message_id         16 bytes
 *   conversation_id    16 bytes
 *   reply_to           16 bytes message id replied to, or zeroes when absent
 *   disappear_seconds  4 bytes
 *   body_len           4 bytes
 *   body               body_len bytes
 */
class MessageV2(
    val kind: V2Kind,
    val flags: Int,
    val createdMs: Long,
    val messageId: ByteArray,
    val conversationId: ByteArray,
    val replyTo: ByteArray?,
    val disappearSeconds: Int,
    val body: ByteArray,
) {
    init {
        // Ids are written as raw fixed-width fields, so a wrong size would shift every later
        // field; decode always passes exactly 16 bytes here.
        require(messageId.size == MessagingV2Format.MESSAGE_ID_BYTES) { "Message ID must be 16 bytes" }
        require(conversationId.size == 16) { "Conversation ID must be 16 bytes" }
        // A null reply-to is written as 16 zero bytes, and decode reads an all-zero field back as
        // null.
        require(replyTo == null || replyTo.size == MessagingV2Format.MESSAGE_ID_BYTES) { "Invalid reply-to" }
        // The range check keeps flags within the single byte that writeByte stores, and reserved
        // bits must be clear both when building and when decoding.
        require(flags and MessagingV2Format.RESERVED_FLAG_MASK == 0 && flags in 0..255) { "Reserved flags set" }
        // decode's readInt can produce a negative timer, which this bound rejects along with
        // values above the maximum.
        require(disappearSeconds in 0..MessagingV2Format.MAX_DISAPPEAR_SECONDS) { "Disappear timer out of range" }
    }

    val messageIdHex: String get() = messageId.sfHex()

    fun encode(): ByteArray {
        // The buffer is sized exactly: 70 header bytes plus the body, so 75 for a 5-byte body.
        val out = ByteArrayOutputStream(HEADER_BYTES + body.size)
        val d = DataOutputStream(out)
        d.write(MAGIC)
        d.writeByte(kind.wireValue)
        d.writeByte(flags)
        d.writeLong(createdMs)
        d.write(messageId)
        d.write(conversationId)
        d.write(replyTo ?: ByteArray(MessagingV2Format.MESSAGE_ID_BYTES))
        d.writeInt(disappearSeconds)
        d.writeInt(body.size)
        d.write(body)
        return out.toByteArray()
    }

    companion object {
        private val MAGIC = "BSM2".toByteArray(Charsets.US_ASCII)
        /**
         * The fixed size of every field before the body: 4 + 1 + 1 + 8 + 16 × 3 + 4 + 4 = 70
         * bytes.
         */
        private const val HEADER_BYTES = 4 + 1 + 1 + 8 + 16 + 16 + 16 + 4 + 4

        /** Parses a message; any malformed input raises [MessageV2Invalid]. */
        fun decode(bytes: ByteArray): MessageV2 {
            // Input shorter than 70 bytes cannot hold the header, so it is rejected before any
            // read.
            if (bytes.size < HEADER_BYTES) throw MessageV2Invalid("BSM2 message is too short")
            val d = DataInputStream(ByteArrayInputStream(bytes))
            try {
                val magic = ByteArray(4).also(d::readFully)
                if (!magic.contentEquals(MAGIC)) throw MessageV2Invalid("Invalid BSM2 magic")
                val kind = V2Kind.fromWire(d.readUnsignedByte())
                val flags = d.readUnsignedByte()
                val createdMs = d.readLong()
                val messageId = ByteArray(16).also(d::readFully)
                val conversationId = ByteArray(16).also(d::readFully)
                val replyRaw = ByteArray(16).also(d::readFully)
                val disappear = d.readInt()
                // A negative length never equals bytes.size - 70, which is at least zero, so it
                // fails the check below. A 75-byte input passes only with body_len 5.
                val bodyLen = d.readInt()
                // Checked before allocating, and nothing may follow the body.
                if (bodyLen != bytes.size - HEADER_BYTES) throw MessageV2Invalid("BSM2 body length mismatch")
                val body = ByteArray(bodyLen).also(d::readFully)
                // Decoded fields go through the constructor, so its require checks on ids, flags
                // and timer apply to wire input too.
                return MessageV2(
                    kind = kind,
                    flags = flags,
                    createdMs = createdMs,
                    messageId = messageId,
                    conversationId = conversationId,
                    replyTo = replyRaw.takeIf { raw -> raw.any { it != 0.toByte() } },
                    disappearSeconds = disappear,
                    body = body,
                )
            } catch (e: MessageV2Invalid) {
                // Rethrown unchanged. Because it is itself an IllegalArgumentException, this
                // clause must stay ahead of the broader one below.
                throw e
            } catch (e: EOFException) {
                // A read that runs out of bytes is reported as a truncated message.
                throw MessageV2Invalid("Truncated BSM2 message")
            } catch (e: IllegalArgumentException) {
                // A failed check in the constructor surfaces as MessageV2Invalid too.
                throw MessageV2Invalid(e.message ?: "Invalid BSM2 message")
            }
        }
    }
}
