package com.example.bluetoothtest

/**
 * Store-and-forward wire constants, domain strings and length helpers.
 */
object StoreForwardFormat {

    /** Bundle format versions. */
    const val BUNDLE_VERSION = 2
    const val BUNDLE_VERSION_V3 = 3
    const val CARD_VERSION = 1

    /** Domain separation prefix for store/forward. */
    val DOMAIN: ByteArray = "BluetoothVideoMesh/StoreForward/2".toByteArray(Charsets.US_ASCII)

    /** Context string for pairing. */
    val PAIR_CONTEXT: ByteArray = "BluetoothVideoMesh/StoreForward/Pair/2".toByteArray(Charsets.US_ASCII)

    /** Context string for safety numbers. */
    val SAFETY_CONTEXT: ByteArray = "BluetoothVideoMesh/StoreForward/SafetyNumber/1".toByteArray(Charsets.US_ASCII)

    /** Context string for cards. */
    val CARD_CONTEXT: ByteArray = "BluetoothVideoMesh/StoreForward/Card/1".toByteArray(Charsets.US_ASCII)

    const val BUNDLE_ID_BYTES = 32
    const val COMPRESSED_KEY_BYTES = 33
    const val CONTENT_KEY_BYTES = 32

    const val CHUNK_PLAINTEXT_BYTES = 8176
    const val TAG_BYTES = 8
    /**
     * 8176 plaintext bytes plus the 16 bytes added per chunk gives 8192, matching
     * chunkCiphertextBytes.
     */
    const val CHUNK_CIPHERTEXT_BYTES = 8192

    /** Length of a chunk's truncated ciphertext hash. */
    const val CHUNK_HASH_BYTES = 16
    const val MAX_CHUNKS = 256
    const val MIN_PADDED_BYTES = 1024

    /**
     * Equals MAX_CHUNKS × CHUNK_PLAINTEXT_BYTES: 256 × 8176 = 2,093,056.
     */
    const val MAX_PADDED_BYTES = 2_093_056
    const val MAX_HEADER_BYTES = 8192

    const val DEFAULT_TTL_HOURS = 72
    const val MAX_TTL_HOURS = 336

    const val MAX_SLOTS = 8
    const val SLOT_SENDER_PLAINTEXT_BYTES = 49
    const val SLOT_BYTES = 154

    const val BULK_CLASS = 4

    /**
     * floorDiv keeps times before the epoch rounding down instead of toward zero.
     */
    fun hourOf(epochMs: Long): Int = Math.floorDiv(epochMs, 3_600_000L).toInt()
    fun dayOfHour(hour: Int): Int = Math.floorDiv(hour, 24)

    /**
     * Padme length quantizer: rounds the length up by clearing its low
     * mantissa bits, keeping roughly log2(log2(length)) significant bits.
     */
    fun padme(length: Int): Int {
        require(length >= 0)
        if (length < 2) return length
        val e = 31 - Integer.numberOfLeadingZeros(length)
        val s = 32 - Integer.numberOfLeadingZeros(e)
        val lastBits = e - s
        // Example: length 1000 gives e=9, s=4, lastBits=5, mask=31, so (1000+31) & ~31 = 1024.
        val mask = (1 shl lastBits) - 1
        return (length + mask) and mask.inv()
    }

    /** Total bundle length including the 4-byte inner length prefix. */
    fun paddedLength(innerLength: Int): Int {
        // The inner data plus its 4-byte prefix must fit; padme may then round above the cap, so
        // minOf clamps it.
        require(innerLength + 4 <= MAX_PADDED_BYTES) { "Message exceeds the 2 MiB bundle limit" }
        // Short messages are raised to 1024, e.g. 10 inner bytes give padme(14)=14, then 1024.
        return maxOf(MIN_PADDED_BYTES, minOf(MAX_PADDED_BYTES, padme(innerLength + 4)))
    }

    /**
     * Ceiling division: 1024 bytes make 1 chunk, 8177 make 2.
     */
    fun chunkCount(paddedLength: Int): Int = (paddedLength + CHUNK_PLAINTEXT_BYTES - 1) / CHUNK_PLAINTEXT_BYTES

    fun chunkCiphertextBytes(paddedLength: Int, index: Int): Int {
        val count = chunkCount(paddedLength)
        require(index in 0 until count) { "Chunk index out of range" }
        // The last chunk holds the remainder, e.g. padded 10000 gives a last chunk of 1824
        // plaintext, 1840 ciphertext bytes.
        val plain = if (index < count - 1) CHUNK_PLAINTEXT_BYTES else paddedLength - index * CHUNK_PLAINTEXT_BYTES
        return plain + 16
    }

    /** SHA-256 of a chunk's ciphertext, truncated to [CHUNK_HASH_BYTES]. */
    fun chunkHash(ciphertext: ByteArray): ByteArray = sfSha256(ciphertext).copyOf(CHUNK_HASH_BYTES)
}
