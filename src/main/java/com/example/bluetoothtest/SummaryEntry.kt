package com.example.bluetoothtest

/**
 * One bundle entry of a summary.
 *
 * @param bundleId the 32-byte bundle id.
 * @param tag the 8-byte id tag.
 */
class SummaryEntry(
    val bundleId: ByteArray,
    val tag: ByteArray,
    val priorityClass: Int,
    val expiryHour: Int,
    val chunkCount: Int,
    val chunksHeld: Int,
) {
    init {
        // Wrong sizes throw IllegalArgumentException at construction.
        require(bundleId.size == 32)
        require(tag.size == 8)
    }

    val idHex: String get() = sfHex(bundleId)
    /** Byte cap for the bundle: 8192 bytes per chunk. */
    val maxBytes: Long get() = chunkCount.toLong() * 8192L
}
