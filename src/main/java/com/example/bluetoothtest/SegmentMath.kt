package com.example.bluetoothtest

/** Size and key arithmetic for file segments. */
internal object SegmentMath {
    /**
     * A 16-byte file id plus a 2-byte index.
     */
    const val SEGMENT_PREFIX_BYTES = 18

    /** The number of segments needed for [total] bytes. */
    fun count(total: Long): Int =
        ((total + 1044480L - 1) / 1044480L).toInt()

    /** Each segment is full except the last. */
    fun dataLength(index: Int, total: Long): Int {
        val segments = count(total)
        // When total is 0 there are no segments, so every index throws here.
        require(index in 0 until segments) { "Segment index out of range" }
        // For example, 2500000 bytes gives 3 segments, and the last one holds 2500000 - 2*1044480
        // = 411040 bytes.
        return if (index < segments - 1) 1044480
        else (total - index.toLong() * 1044480L).toInt()
    }

    /** Segment data plus the fixed 88-byte framing. */
    fun innerLength(dataLength: Int): Int =
        dataLength + 88

    /**
     * A full segment adds a fixed 4 bytes to its inner length instead of the store-and-forward
     * padding.
     */
    fun paddedLength(dataLength: Int): Int {
        val inner = innerLength(dataLength)
        // Only a segment of exactly 1044480 bytes takes this branch: 1044480 + 88 + 4 = 1044572.
        return if (dataLength == 1044480) inner + 4
        else StoreForwardFormat.paddedLength(inner)
    }

    fun chunkCount(dataLength: Int): Int =
        StoreForwardFormat.chunkCount(paddedLength(dataLength))

    /**
     * The per-segment key, derived from the file key, salted with the file id and bound to the
     * segment index.
     */
    fun segmentKey(fileKey: ByteArray, fileId: ByteArray, index: Int): ByteArray {
        require(fileKey.size == 32 && fileId.size == 16)
        // An index of 62 or more throws.
        require(index in 0 until 62)
        return sfHkdf(
            fileKey,
            fileId,
            MessagingV2Format.SEGMENT_CONTEXT + byteArrayOf((index ushr 8).toByte(), index.toByte()),
            32,
        )
    }

    /**
     * For example, index 2 starts at block 510.
     */
    fun firstBlock(index: Int): Int = index * 255
}
