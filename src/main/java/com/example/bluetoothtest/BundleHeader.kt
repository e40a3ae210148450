package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/* Bundle header.
 *
 *   "BSB1"           4 bytes magic
 *   version           1 byte   0x02, or 0x03 (required for a bulk bundle)
 *   created_hour      4 bytes
 *   expiry_hour       4 bytes  <= created_hour + 336
 *   priority_class    1 byte   0..3; 4 = bulk (version 3 only)
 *   padded_length     4 bytes
 *   chunk_count       2 bytes
 *   slot_count        1 byte   1..8 (exactly 1 for version 3); 0 for a bulk bundle
 * then, per slot:     154-byte slot record
 * then chunk_count x  16-byte chunk hashes
 *
 * A bulk bundle has no slot records:
 *
 *   "BSB1"          4 bytes magic
 *   version         1 byte   0x03
 *   created_hour    4 bytes
 *   expiry_hour     4 bytes
 *   priority_class  1 byte   4 = bulk
 *   padded_length   4 bytes
 *   chunk_count     2 bytes
 *   slot_count      1 byte   0
 * then             8 bytes  routing tag
 * then  x chunk_count  16-byte chunk hashes
 */
class BundleHeader private constructor(
    val encoded: ByteArray,
    val version: Int,
    val createdHour: Int,
    val expiryHour: Int,
    val priorityClass: Int,
    val paddedLength: Int,
    val chunkCount: Int,
    /*
     * 154 bytes each; empty for a bulk bundle.
     */
    val slots: List<ByteArray>,
    val chunkHashes: List<ByteArray>,
    /*
     * The 8-byte routing tag of a bulk bundle, null otherwise.
     */
    val bulkTag: ByteArray? = null,
) {
    /*
     * bundle_id = SHA-256(header bytes).
     */
    val bundleId: ByteArray = sfSha256(encoded)

    /*
     * The first 8 bytes of the bundle id.
     */
    val idPrefix: ByteArray get() = bundleId.copyOf(8)

    /**
     * bulkTag is set only by decode, and only for priority class 4.
     */
    val isBulk: Boolean get() = bulkTag != null

    /*
     * The routing tag, or the 8-byte prefix of each key slot.
     */
    val tags: List<ByteArray> get() = bulkTag?.let { listOf(it.copyOf()) }
        ?: slots.map { it.copyOf(8) }

    val createdDay: Int get() = StoreForwardFormat.dayOfHour(createdHour)

    /*
     * Ciphertext plus 16 bytes per chunk.
     */
    val storedBytes: Long get() = paddedLength.toLong() + chunkCount.toLong() * 16L

    fun chunkCiphertextBytes(index: Int): Int = StoreForwardFormat.chunkCiphertextBytes(paddedLength, index)

    /*
     * A chunk passes the gate when its ciphertext matches the hash in the header.
     */
    fun verifyChunk(index: Int, ciphertext: ByteArray): Boolean {
        // An out-of-range index returns false instead of throwing.
        if (index !in 0 until chunkCount) return false
        // A chunk of the wrong length fails before any digest is computed.
        if (ciphertext.size != chunkCiphertextBytes(index)) return false
        // MessageDigest.isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(StoreForwardFormat.chunkHash(ciphertext), chunkHashes[index])
    }

    /*
     * The AAD for a slot: the fixed header fields and chunk hashes, the slot index as one
     * byte, and the slot's 8-byte prefix.
     */
    fun slotAad(slotIndex: Int): ByteArray {
        val fixed = fixedFields(createdHour, expiryHour, priorityClass, paddedLength,
            chunkCount, slots.size, chunkHashes, version)
        // The index and 8-byte prefix tie each slot to its position, and an index below 8 fits one
        // byte. A bulk bundle has no slots, so any index throws here.
        return fixed + byteArrayOf(slotIndex.toByte()) + slots[slotIndex].copyOf(8)
    }

    companion object {
        private val MAGIC = "BSB1".toByteArray(Charsets.US_ASCII)

        /**
         * This uses the same field order as build and decode but leaves out slot records and the
         * routing tag, so a slot's AAD never covers any slot record in full.
         */
        internal fun fixedFields(
            created: Int, expiry: Int, priorityClass: Int, paddedLength: Int,
            chunkCount: Int, slotCount: Int, hashes: List<ByteArray>, version: Int = 2,
        ): ByteArray {
            val out = ByteArrayOutputStream()
            val d = DataOutputStream(out)
            d.write(MAGIC)
            d.writeByte(version)
            d.writeInt(created)
            d.writeInt(expiry)
            d.writeByte(priorityClass)
            d.writeInt(paddedLength)
            d.writeShort(chunkCount)
            d.writeByte(slotCount)
            for (h in hashes) d.write(h)
            return out.toByteArray()
        }

        /*
         * Assembles a header from its parts. A non-null `bulkTag` is written after the
         * slot records; version 3 headers are decoded with v3 allowed.
         */
        internal fun build(
            created: Int, expiry: Int, priorityClass: Int, paddedLength: Int,
            slots: List<ByteArray>, hashes: List<ByteArray>, version: Int = 2,
            bulkTag: ByteArray? = null,
        ): BundleHeader {
            val out = ByteArrayOutputStream()
            val d = DataOutputStream(out)
            d.write(MAGIC)
            d.writeByte(version)
            d.writeInt(created)
            d.writeInt(expiry)
            d.writeByte(priorityClass)
            d.writeInt(paddedLength)
            // The chunk count is taken from the hash list, not passed separately.
            d.writeShort(hashes.size)
            d.writeByte(slots.size)
            for (slot in slots) d.write(slot)
            bulkTag?.let { d.write(it) }
            for (h in hashes) d.write(h)
            // Building goes through decode, so a local header passes the same checks as a received
            // one and throws IllegalArgumentException on bad parts. A count that writeShort or
            // writeByte wrapped then fails the length check.
            return decode(out.toByteArray(), allowV3 = version == 3)
        }

        fun decode(bytes: ByteArray, allowV3: Boolean = false): BundleHeader {
            // The 21-byte minimum is the fixed-field prefix, so the reads below cannot reach the
            // end before the exact length check, and input over 8192 bytes is rejected before any
            // parsing.
            require(bytes.size in 21..8192) { "Invalid bundle header size" }
            val d = DataInputStream(ByteArrayInputStream(bytes))
            val magic = ByteArray(4)
            d.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "Invalid bundle magic" }
            val version = d.readUnsignedByte()
            require(version == 2 || (allowV3 && version == 3)) { "Unsupported bundle version" }
            val created = d.readInt()
            val expiry = d.readInt()
            require(created >= 0 && expiry > created) { "Invalid bundle lifetime" }
            // 336 hours is 14 days. With created non-negative and expiry above it, this
            // subtraction cannot overflow.
            require(expiry - created <= 336) { "Bundle lifetime exceeds the maximum" }
            val priorityClass = d.readUnsignedByte()
            /*
             * Only a version 3 header may claim the bulk class (4).
             */
            val maxPriorityClass = if (version == 3) {
                4
            } else {
                3
            }
            require(priorityClass in 0..maxPriorityClass) { "Invalid priority class" }
            val paddedLength = d.readInt()
            require(paddedLength >= 1024 &&
                paddedLength <= 2093056) { "Invalid padded length" }
            val chunkCount = d.readUnsignedShort()
            // The chunk count cannot be chosen freely; it must equal what the padded length
            // implies.
            require(chunkCount == StoreForwardFormat.chunkCount(paddedLength)) { "Chunk count does not match the padded length" }
            val slotCount = d.readUnsignedByte()
            // Class 4 passes the range check above only in a version 3 header, so a bulk bundle is
            // always version 3.
            val isBulk = priorityClass == 4
            if (isBulk) {
                require(slotCount == 0) { "A bulk bundle carries no key slot" }
                // Fixed fields, routing tag and hashes must fill the input exactly. For example,
                // two chunks give 21 + 8 + 32 = 61 bytes, so readFully cannot run short.
                require(bytes.size == chunkCount * 16 + 29) { "Bundle header length mismatch" }
                /*
                 * The routing tag follows the fixed fields, where the slot records would be.
                 */
                val bulkTag = ByteArray(8)
                d.readFully(bulkTag)
                val hashes = ArrayList<ByteArray>(chunkCount)
                repeat(chunkCount) {
                    val h = ByteArray(16)
                    d.readFully(h)
                    hashes.add(h)
                }
                // The input is copied, so later changes to the caller's array cannot alter encoded
                // or the bundle id.
                return BundleHeader(bytes.copyOf(), version, created, expiry, priorityClass,
                    paddedLength, chunkCount, emptyList(), hashes, bulkTag)
            }
            if (version == 3) {
                require(slotCount == 1) { "Version 3 needs exactly one key slot" }
            } else {
                require(slotCount in 1..8) { "Invalid slot count" }
            }
            // The same exact-length rule applies here. One slot and two chunks give 21 + 154 + 32
            // = 207 bytes, and trailing bytes are rejected.
            require(bytes.size == slotCount * 154 + 21 + chunkCount * 16) { "Bundle header length mismatch" }
            val slots = ArrayList<ByteArray>(slotCount)
            repeat(slotCount) {
                val slot = ByteArray(154)
                d.readFully(slot)
                slots.add(slot)
            }
            val hashes = ArrayList<ByteArray>(chunkCount)
            repeat(chunkCount) {
                val h = ByteArray(16)
                d.readFully(h)
                hashes.add(h)
            }
            return BundleHeader(bytes.copyOf(), version, created, expiry, priorityClass,
                paddedLength, chunkCount, slots, hashes)
        }
    }
}
