/*
 * Turns store-forward protocol messages into framed byte records and parses them back. encode
 * writes the fields of each StoreForwardMessage subtype into a payload buffer, then wraps that
 * buffer in a 9-byte frame. decode checks the frame, then checks the exact payload size for the
 * type, and rebuilds the message by reading fields in the same order encode wrote them. The v2
 * flag on decode enables the CANCEL and PING types, the 19-byte HELLO, the IDLE done reason and
 * PREKEY_GONE, and it is passed on to BundleHeader.decode. The object holds only constants.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object StoreForwardWire {
    const val VERSION = 1
    const val VERSION_2 = 2
    /**
     * Caps SUMMARY entries on both sides; at 49 bytes per entry, a SUMMARY payload holds at most 3
     * + 256 * 49 = 12547 bytes.
     */
    const val MAX_SUMMARY_ENTRIES = 256

    /**
     * One-byte type codes written after the magic; code 10 is unassigned, and decode accepts
     * CANCEL and PING only in v2 mode.
     */
    private const val HELLO = 1
    private const val SUMMARY = 2
    private const val WANT = 3
    private const val HEADER = 4
    private const val CHUNK = 5
    private const val REPLY = 6
    private const val DELIVERED_LOCAL = 7
    private const val DONE = 8
    private const val CARD = 9
    private const val CANCEL = 11
    private const val PING = 12
    /**
     * Byte length of a bundle id, as read by decode's id() helper.
     */
    private const val ID = 32

    private val MAGIC = "BSF1".toByteArray(Charsets.US_ASCII)

    // Record layout: 4-byte magic, 1-byte type, 4-byte payload length, payload.
    fun encode(message: StoreForwardMessage): ByteArray {
        // The payload is built separately so its length is known before the frame header is
        // written.
        val payloadStream = ByteArrayOutputStream()
        val data = DataOutputStream(payloadStream)
        val type = when (message) {
            is StoreForwardMessage.Hello -> {
                // decode reads a fixed 8 bytes, so any other digest size would misalign the
                // record.
                require(message.digest.size == 8)
                data.writeByte(message.version)
                // Clamps to the unsigned 32-bit range, e.g. 5_000_000_000 becomes 0xFFFFFFFF and
                // negative values become 0; toInt keeps the bit pattern, which decode masks back.
                data.writeInt(message.freeQuotaBytes.coerceIn(0L, 0xffff_ffffL).toInt())
                data.writeInt(message.dailyRemainingBytes.coerceIn(0L, 0xffff_ffffL).toInt())
                data.write(message.digest)
                // A version 1 payload is 1 + 4 + 4 + 8 = 17 bytes; version 2 appends two bytes,
                // giving 19.
                if (message.version >= VERSION_2) {
                    require(message.flags and StoreForwardHelloFlags.KNOWN.inv() == 0 &&
                        message.prekeysHeld in 0..255)
                    data.writeByte(message.flags)
                    data.writeByte(message.prekeysHeld)
                } else {
                    // Version 1 has no room for these fields, so non-zero values are rejected
                    // instead of silently dropped.
                    require(message.flags == 0 && message.prekeysHeld == 0) {
                        "HELLO version 1 has no flags"
                    }
                }
                HELLO
            }
            is StoreForwardMessage.Summary -> {
                require(message.entries.size <= MAX_SUMMARY_ENTRIES)
                // Each entry is 32 + 8 + 1 + 4 + 2 + 2 = 49 bytes, matching decode's size formula.
                data.writeShort(message.entries.size)
                data.writeByte(if (message.last) 1 else 0)
                message.entries.forEach { entry ->
                    data.write(entry.bundleId)
                    data.write(entry.tag)
                    data.writeByte(entry.priorityClass)
                    data.writeInt(entry.expiryHour)
                    data.writeShort(entry.chunkCount)
                    data.writeShort(entry.chunksHeld)
                }
                SUMMARY
            }
            is StoreForwardMessage.Want -> {
                data.write(message.bundleId)
                data.writeByte(if (message.needHeader) 1 else 0)
                data.writeShort(message.chunkCount)
                // The bitmap takes (chunkCount + 7) / 8 bytes, e.g. 10 chunks need 2 bytes.
                data.write(ChunkBitmap.encode(message.missing, message.chunkCount))
                WANT
            }
            is StoreForwardMessage.Header -> {
                data.writeByte(message.copyTokens)
                data.write(message.header.encoded)
                HEADER
            }
            is StoreForwardMessage.Chunk -> {
                data.write(message.bundleId)
                data.writeShort(message.index)
                // Ciphertext fills the rest of the payload; decode takes everything after byte 34.
                data.write(message.ciphertext)
                CHUNK
            }
            is StoreForwardMessage.Reply -> {
                data.write(message.bundleId)
                data.writeByte(message.reason.wireValue)
                REPLY
            }
            is StoreForwardMessage.DeliveredLocal -> {
                data.write(message.bundleId)
                DELIVERED_LOCAL
            }
            is StoreForwardMessage.Done -> {
                data.writeByte(message.reason.wireValue)
                DONE
            }
            is StoreForwardMessage.Card -> {
                data.write(message.card.encode())
                CARD
            }
            is StoreForwardMessage.Cancel -> {
                data.write(message.bundleId)
                CANCEL
            }
            // PING carries an empty payload.
            StoreForwardMessage.Ping -> PING
        }
        // Flushes so the buffer holds every written byte before it is copied.
        data.flush()
        val payload = payloadStream.toByteArray()
        // 9 = 4 magic + 1 type + 4 length.
        val output = ByteArrayOutputStream(9 + payload.size)
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after use.
        DataOutputStream(output).use { stream ->
            stream.write(MAGIC)
            stream.writeByte(type)
            stream.writeInt(payload.size)
            stream.write(payload)
        }
        return output.toByteArray()
    }

    /**
     * Malformed input throws IllegalArgumentException. When v2 is false, decode accepts only the
     * version 1 subset of the protocol.
     */
    fun decode(record: ByteArray, v2: Boolean = false): StoreForwardMessage {
        require(record.size >= 9) {
            "Store-forward message is too short"
        }
        val input = DataInputStream(ByteArrayInputStream(record))
        val magic = ByteArray(4)
        input.readFully(magic)
        require(magic.contentEquals(MAGIC)) { "Invalid store-forward magic" }
        val type = input.readUnsignedByte()
        val payloadLength = input.readInt()
        // The declared length must match the remaining bytes exactly, so both trailing and missing
        // bytes are rejected; e.g. a 26-byte record must declare 17.
        require(payloadLength == record.size - 9) {
            "Store-forward length mismatch"
        }
        val payload = record.copyOfRange(9, record.size)
        val data = DataInputStream(ByteArrayInputStream(payload))
        // Reads the next 32 bytes of the payload, so its position among the reads matters.
        fun id(): ByteArray = ByteArray(ID).also(data::readFully)
        return when (type) {
            HELLO -> {
                require(
                    payload.size == 17 ||
                        (v2 && payload.size == 19)
                ) { "Invalid HELLO" }
                val version = data.readUnsignedByte()
                // The mask reads the value back as unsigned, so 0xFFFFFFFF becomes 4294967295
                // instead of -1.
                val free = data.readInt().toLong() and 0xffff_ffffL
                val daily = data.readInt().toLong() and 0xffff_ffffL
                val digest = ByteArray(8).also(data::readFully)
                // In v2 mode, a 19-byte HELLO must have version >= 2 and a 17-byte HELLO must have
                // version < 2; in v1 mode only 17-byte payloads get this far.
                require(!v2 || (payload.size == 19) ==
                    (version >= VERSION_2)) { "HELLO version does not match its length" }
                if (payload.size == 19) {
                    val f = data.readUnsignedByte()
                    val held = data.readUnsignedByte()
                    // Only the low three flag bits may be set.
                    require(f and 7.inv() == 0) {
                        "Unknown HELLO flags"
                    }
                    StoreForwardMessage.Hello(version, free, daily, digest, f, held)
                } else StoreForwardMessage.Hello(version, free, daily, digest)
            }
            SUMMARY -> {
                val count = data.readUnsignedShort()
                // The size is checked before any entry is read; 3 = 2 count bytes + 1 last flag,
                // e.g. 2 entries need 101 bytes.
                require(
                    count <= MAX_SUMMARY_ENTRIES &&
                        payload.size == 3 + count * 49
                ) { "Invalid SUMMARY" }
                // Only 0 or 1 is valid; any other byte fails.
                val last = when (data.readUnsignedByte()) {
                    0 -> false
                    1 -> true
                    else -> throw IllegalArgumentException("Invalid SUMMARY flag")
                }
                StoreForwardMessage.Summary(List(count) {
                    val bundleId = id()
                    val tag = ByteArray(8).also(data::readFully)
                    val priority = data.readUnsignedByte()
                    val expiry = data.readInt()
                    val chunkCount = data.readUnsignedShort()
                    val held = data.readUnsignedShort()
                    // An entry cannot claim more held chunks than the bundle has.
                    require(held <= chunkCount) { "Invalid SUMMARY chunk count" }
                    SummaryEntry(
                        bundleId,
                        tag,
                        priority,
                        expiry,
                        chunkCount,
                        held
                    )
                }, last)
            }
            WANT -> {
                // 35 = 32 id + 1 flag + 2 count; this is checked first so the fixed reads below
                // cannot run short.
                require(payload.size >= 35) { "Invalid WANT" }
                val bundleId = id()
                val needHeader = when (data.readUnsignedByte()) {
                    0 -> false
                    1 -> true
                    else -> throw IllegalArgumentException("Invalid WANT flag")
                }
                val chunkCount = data.readUnsignedShort()
                // The bitmap length must be exact, e.g. 9 chunks give 35 + 2 = 37 bytes.
                require(
                    chunkCount in 1..256 &&
                        payload.size == 35 + (chunkCount + 7) / 8
                ) { "Invalid WANT" }
                val bitmap = ByteArray((chunkCount + 7) / 8).also(data::readFully)
                StoreForwardMessage.Want(
                    bundleId,
                    needHeader,
                    chunkCount,
                    ChunkBitmap.decode(bitmap, chunkCount)
                )
            }
            HEADER -> {
                // Byte 0 is copyTokens and the rest is the encoded header, so at least one header
                // byte is required.
                require(payload.size > 1) { "Invalid HEADER" }
                StoreForwardMessage.Header(
                    BundleHeader.decode(payload.copyOfRange(1, payload.size), v2),
                    payload[0].toInt() and 0xff
                )
            }
            CHUNK -> {
                // The range allows a 34-byte prefix (id + index) plus 1 to 8192 ciphertext bytes.
                require(
                    payload.size in 35 until 8227
                ) { "Invalid CHUNK" }
                StoreForwardMessage.Chunk(
                    id(),
                    data.readUnsignedShort(),
                    payload.copyOfRange(34, payload.size)
                )
            }
            REPLY -> {
                // 32-byte id + 1 reason byte.
                require(payload.size == 33) {
                    "Invalid ACCEPT/REFUSE"
                }
                val bundleId = id()
                val reason = StoreForwardRefusal.fromWire(data.readUnsignedByte())
                // PREKEY_GONE is only accepted in v2 mode.
                require(v2 || reason != StoreForwardRefusal.PREKEY_GONE) {
                    "Unknown store-forward reason ${reason.wireValue}"
                }
                StoreForwardMessage.Reply(bundleId, reason)
            }
            DELIVERED_LOCAL -> {
                require(payload.size == ID) {
                    "Invalid DELIVERED_LOCAL"
                }
                StoreForwardMessage.DeliveredLocal(id())
            }
            DONE -> {
                require(payload.size == 1) { "Invalid DONE" }
                val reason = data.readUnsignedByte()
                StoreForwardMessage.Done(
                    StoreForwardDoneReason.entries.firstOrNull {
                        it.wireValue == reason && (v2 || it != StoreForwardDoneReason.IDLE)
                    } ?: throw IllegalArgumentException("Unknown DONE reason $reason")
                )
            }
            CARD ->
                StoreForwardMessage.Card(ContactCard.decode(payload))
            CANCEL -> {
                // Outside v2 mode, CANCEL is reported exactly like an unknown type.
                require(v2) { "Unknown store-forward message type $type" }
                require(payload.size == ID) {
                    "Invalid CANCEL"
                }
                StoreForwardMessage.Cancel(id())
            }
            PING -> {
                require(v2) { "Unknown store-forward message type $type" }
                // A PING record is exactly the 9-byte frame.
                require(payload.isEmpty()) { "Invalid PING" }
                StoreForwardMessage.Ping
            }
            else -> throw IllegalArgumentException("Unknown store-forward message type $type")
        }
    }
}
