package com.example.bluetoothtest

import java.util.BitSet

/**
 * A stored bundle with its chunk presence. [state], [lastProgressMs] and
 * [peerNode] are updated in place by the engine; everything else is fixed.
 */
class StoredBundle(
    val header: BundleHeader,
    val role: BundleRole,
    state: BundleState,
    internal val present: BitSet,
    val receivedAtMs: Long,
    lastProgressMs: Long,
    val fromNeighbor: String?,
    peerNode: String?
) {
    var state: BundleState = state
        internal set
    var lastProgressMs: Long = lastProgressMs
        internal set
    var peerNode: String? = peerNode
        internal set
    val idHex: String = sfHex(header.bundleId)
    val chunkCount: Int get() = header.chunkCount
    /**
     * Number of chunk bits currently set.
     */
    val presentCount: Int get() = present.cardinality()
    val complete: Boolean get() = presentCount == header.chunkCount
    fun has(index: Int): Boolean = present.get(index)
    /**
     * Only the first chunkCount bits are encoded.
     */
    fun bitmap(): ByteArray = ChunkBitmap.encode(present, header.chunkCount)
    /** Wire expiry hour, capped by this node's own maximum store time. */
    fun storedUntilHour(maxStoreHours: Int): Int =
        minOf(
            header.expiryHour,
            StoreForwardFormat.hourOf(receivedAtMs) + maxStoreHours
        )
}
