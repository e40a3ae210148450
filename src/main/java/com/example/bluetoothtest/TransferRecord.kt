package com.example.bluetoothtest

import java.util.BitSet

/**
 * One transfer whose segments are tracked individually: the ordered
 * segment-id list, per-segment chunk counts, and bitmaps of done and sealed
 * segments.
 */
class TransferRecord(
    val id: String,
    val direction: MessageDirection,
    val peer: String,
    /** Hex of the message id. */
    var messageIdHex: String,
    /** Hex of the file id. */
    val fileIdHex: String,
    /** Hex of the manifest bundle id. */
    var manifestBundleHex: String,
    val totalSize: Long,
    var sha256: ByteArray,
    val segmentIds: MutableList<String>,
    val segmentChunks: MutableList<Int>,
    var expiryHour: Int,
    var state: TransferState,
    val doneSegments: BitSet,
    var vaultId: String?,
    val sealedSegments: BitSet = BitSet(),
    var failures: Int = 0,
) {
    /**
     * segmentChunks and both bitmaps are indexed by the same slot as segmentIds.
     */
    val segmentCount: Int get() = segmentIds.size

    /** True once every segment is marked done. */
    val complete: Boolean get() = doneSegments.cardinality() == segmentCount
}
