package com.example.bluetoothtest

import kotlin.math.abs

object DiscoverySelectionCheck {
    enum class Result { PASS, PREFIX_MISMATCH, OPENING_MISSING, OPENING_MISMATCH, OPENING_STALE }
    // Allowed distance, in epochs, between an opening entry and the current wall epoch.
    const val EPOCH_TOLERANCE = 2L

    @Volatile
    internal var unixSeconds: () -> Long = ::systemUnixSeconds

    internal fun systemUnixSeconds(): Long = DiscoveryWallClock.nowMs() / 1000L

    /**
     * A rotating key is only usable when it opens the actually connected
     * Opening PDU for the expected peer, and its epoch is within
     * EPOCH_TOLERANCE of the current wall epoch.
     */
    fun check(
        selected: DiscoveryAnnouncement,
        expectedRole: Int,
        peerNodeId: ByteArray,
        openingEntries: List<OpeningEntry>?,
    ): Result {
        if (!selected.rotating) {
            // copyOf(6) pads a shorter id with zero bytes before comparing.
            return if (peerNodeId.copyOf(6).contentEquals(selected.nodeIdPrefix)) {
                Result.PASS
            } else {
                Result.PREFIX_MISMATCH
            }
        }
        val expectedEpoch = RotatingDiscoveryIds.wallEpoch(unixSeconds())
        val exact = openingEntries?.filter {
            it.opens(
                candidatePseudonym = selected.nodeIdPrefix,
                expectedPeerNodeId = peerNodeId,
                expectedPeerRole = expectedRole,
            )
        }
        return when {
            // A null list means no opening entries were available; an empty list yields
            // OPENING_MISMATCH.
            openingEntries == null -> Result.OPENING_MISSING
            exact.isNullOrEmpty() -> Result.OPENING_MISMATCH
            // With expected epoch 100, entries from epoch 98 through 102 pass.
            exact.any { abs(it.epoch - expectedEpoch) <= EPOCH_TOLERANCE } -> Result.PASS
            else -> Result.OPENING_STALE
        }
    }
}
