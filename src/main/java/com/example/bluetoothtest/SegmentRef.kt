package com.example.bluetoothtest

/** A 32-byte bundle id with its chunk count. */
class SegmentRef(
    val bundleId: ByteArray,
    val chunkCount: Int,
) {
    init {
        // A bundle id of any other length throws at construction.
        require(bundleId.size == 32)
    }

    /**
     * The hex string is rebuilt on every read.
     */
    val idHex: String get() = sfHex(bundleId)
}
