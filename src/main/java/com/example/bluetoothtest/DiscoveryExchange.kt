/*
 * Encodes and decodes discovery records framed as the four ASCII bytes BDX1, a one-byte kind, then
 * a payload that depends on the kind. Opening and IdentityReveal reuse DiscoveryOpeningCodec but
 * carry only its count byte and entries. Encode therefore strips the BDO1 magic and version byte,
 * and decode puts them back before delegating. Record constructors validate their fields, so
 * decode also rejects bad roles or lengths by throwing IllegalArgumentException from them.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Binary BDX1 discovery exchange records. */
object DiscoveryExchange {
    val MAGIC = "BDX1".toByteArray(Charsets.US_ASCII)
    const val CONTENT_TYPE = 11

    const val KIND_OPENING = 1
    const val KIND_RECOGNITION_OFFER = 2
    const val KIND_PRESENCE_LEASE = 3
    const val KIND_IDENTITY_REVEAL = 4

    /**
     * Each lease is an opaque 32-byte block, and the lease count travels as one byte.
     */
    const val LEASE_BYTES = 32
    const val MAX_LEASES = 28

    sealed class Record
    data class Opening(val entries: List<OpeningEntry>) : Record()
    object RecognitionOffer : Record()
    class PresenceLease(
        val generation: Long,
        val senderEpoch: Long,
        val firstDay: Long,
        leases: List<ByteArray>,
    ) : Record() {
        /**
         * Copies every lease so later changes to the caller's arrays do not alter this record.
         */
        val leases: List<ByteArray> = leases.map { it.copyOf() }
        init {
            // Each field must fit in an unsigned 32-bit value because the wire format gives it
            // four bytes; generation must also be at least 1.
            require(generation in 1..0xffffffffL)
            require(senderEpoch in 0..0xffffffffL)
            require(firstDay in 0..0xffffffffL)
            require(leases.size in 1..MAX_LEASES && leases.all { it.size == LEASE_BYTES })
        }
    }
    class IdentityReveal(
        val role: Int,
        spki: ByteArray,
        val entries: List<OpeningEntry>,
        signature: ByteArray,
    ) : Record() {
        val spki: ByteArray = spki.copyOf()
        val signature: ByteArray = signature.copyOf()
        init {
            // Only role 2 may carry opening entries. The SPKI and signature lengths must match the
            // fixed 91-byte and 64-byte slots that decodeReveal slices.
            require(role == 1 || role == 2) { "Invalid reveal role" }
            require(spki.size == 91 && signature.size == 64) { "Invalid reveal lengths" }
            require(entries.size <= 2) { "At most two opening entries" }
            require(role == 2 || entries.isEmpty()) { "Only the callee opens a rotating ID" }
        }
    }

    /**
     * ByteArrayOutputStream.write(Int) keeps only the low byte, so kind, role and lease count each
     * take exactly one byte.
     */
    fun encode(record: Record): ByteArray = ByteArrayOutputStream().apply {
        write(MAGIC)
        when (record) {
            is Opening -> {
                write(KIND_OPENING)
                val bdo = DiscoveryOpeningCodec.encode(record.entries)
                // Skips the BDO1 magic and version byte, keeping the count byte and the 43-byte
                // entries; one entry gives a 4+1+1+43 = 49-byte frame.
                write(bdo, DiscoveryOpeningCodec.MAGIC.size + 1, bdo.size - DiscoveryOpeningCodec.MAGIC.size - 1)
            }
            // A recognition offer is always a six-byte frame whose payload is a single zero byte,
            // and decode requires exactly that.
            RecognitionOffer -> { write(KIND_RECOGNITION_OFFER); write(0) }
            is PresenceLease -> {
                write(KIND_PRESENCE_LEASE)
                // Generation, sender epoch and first day go in this order, because decode reads
                // them back that way as big-endian four-byte integers.
                write(RotatingDiscoveryIds.u32(record.generation))
                write(RotatingDiscoveryIds.u32(record.senderEpoch))
                write(RotatingDiscoveryIds.u32(record.firstDay))
                write(record.leases.size)
                record.leases.forEach { write(it) }
            }
            is IdentityReveal -> {
                write(KIND_IDENTITY_REVEAL)
                write(record.role)
                // Two-byte big-endian SPKI length, always 91, which decodeReveal checks.
                write(0); write(91)
                write(record.spki)
                val bdo = DiscoveryOpeningCodec.encode(record.entries)
                write(bdo, DiscoveryOpeningCodec.MAGIC.size + 1, bdo.size - DiscoveryOpeningCodec.MAGIC.size - 1)
                // The signature goes last, so decodeReveal takes it from the final 64 bytes.
                write(record.signature)
            }
        }
    }.toByteArray()

    fun decode(bytes: ByteArray): Record {
        // Requires magic, kind and at least one payload byte, so bytes[4] and bytes[5] can be read
        // without further checks.
        require(bytes.size >= MAGIC.size + 2 && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) { "Not a BDX1 record" }
        return when (val kind = bytes[4].toInt() and 0xff) {
            // Rebuilds a full BDO1 opening from the count byte onward, so the codec checks
            // version, count and exact length.
            KIND_OPENING -> Opening(DiscoveryOpeningCodec.decode(DiscoveryOpeningCodec.MAGIC + byteArrayOf(1) + bytes.copyOfRange(MAGIC.size + 1, bytes.size)))
            KIND_RECOGNITION_OFFER -> {
                require(bytes.size == MAGIC.size + 2 && bytes[5].toInt() == 0) { "Invalid recognition offer" }
                RecognitionOffer
            }
            KIND_PRESENCE_LEASE -> {
                // Needs three four-byte fields plus the count byte after the kind.
                require(bytes.size >= MAGIC.size + 1 + 13) { "Presence lease too short" }
                val data = ByteBuffer.wrap(bytes, MAGIC.size + 1, bytes.size - MAGIC.size - 1)
                    .order(ByteOrder.BIG_ENDIAN)
                val generation = data.int.toLong() and 0xffffffffL
                val senderEpoch = data.int.toLong() and 0xffffffffL
                val firstDay = data.int.toLong() and 0xffffffffL
                val count = data.get().toInt() and 0xff
                require(generation >= 1) { "Presence lease generation must be at least 1" }
                require(count in 1..MAX_LEASES) { "Invalid presence lease count" }
                // Trailing bytes must be exactly the leases; for example, count 2 needs 64 more
                // bytes, making an 82-byte frame.
                require(data.remaining() == count * LEASE_BYTES) { "Invalid presence lease length" }
                PresenceLease(generation, senderEpoch, firstDay, List(count) { ByteArray(LEASE_BYTES).also(data::get) })
            }
            KIND_IDENTITY_REVEAL -> decodeReveal(bytes)
            else -> throw IllegalArgumentException("Unknown BDX1 kind $kind")
        }
    }

    private fun decodeReveal(bytes: ByteArray): IdentityReveal {
        // magic, kind, role, SPKI length, SPKI, entry count
        val fixed = MAGIC.size + 1 + 1 + 2 + 91 + 1
        // fixed is 100, so the smallest reveal, with no entries, is 164 bytes.
        require(bytes.size >= fixed + 64) { "Reveal too short" }
        val role = bytes[5].toInt() and 0xff
        val spkiLength = ((bytes[6].toInt() and 0xff) shl 8) or (bytes[7].toInt() and 0xff)
        require(spkiLength == 91) { "Invalid reveal identity length" }
        val spki = bytes.copyOfRange(8, 99)
        val entryCount = bytes[99].toInt() and 0xff
        require(entryCount <= 2) { "Too many opening entries" }
        // Each entry is 43 bytes, so two entries require exactly 250 bytes.
        val expectedLength = entryCount * 43 + fixed + 64
        require(bytes.size == expectedLength) { "Invalid reveal length" }
        val openingStart = 99
        // Takes the bytes from the count byte through the last entry and adds the BDO1 header, so
        // the codec parses them; the IdentityReveal constructor then checks role against entries.
        val bdo = DiscoveryOpeningCodec.MAGIC + byteArrayOf(1) +
            bytes.copyOfRange(openingStart, entryCount * 43 + fixed)
        return IdentityReveal(role, spki, DiscoveryOpeningCodec.decode(bdo),
            bytes.copyOfRange(bytes.size - 64, bytes.size))
    }

}
