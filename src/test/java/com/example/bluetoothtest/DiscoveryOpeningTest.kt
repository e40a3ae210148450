/*
 * Checks that a rotating discovery opening passes selection only for the node and role it was made
 * for, and only while it is fresh. The opening goes through its codec as a peer would receive it.
 * The time seen by DiscoverySelectionCheck is replaced through its unixSeconds hook and restored
 * in finally, so no later test inherits the fixed clock.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveryOpeningTest {
    /**
     * Fixed key material and two distinct node ids keep the derived ids the same on every run.
     */
    private val dayKey = ByteArray(32) { 7 }
    private val node = ByteArray(16) { (it + 1).toByte() }
    private val other = ByteArray(16) { (it + 40).toByte() }
    /**
     * A fixed Unix time in seconds, from which the epoch is derived.
     */
    private val now = 1_700_000_000L

    /**
     * Builds the offer a peer would advertise: the entry's rdi as the node id prefix, in the
     * rotating format. The remaining fields are not checked here.
     */
    private fun offerFrom(entry: OpeningEntry) = DiscoveryAnnouncement(
        nodeIdPrefix = entry.rdi,
        flags = 0x40,
        capabilitySummary = 0,
        streamToken = 0,
        routeCost = 0,
        sequence = 0,
        version = DiscoveryAnnouncement.ROTATING_VERSION,
    )

    @Test
    fun anOpeningRevealsOnlyTheNodeItWasMadeForWhileItIsFresh() {
        val epoch = RotatingDiscoveryIds.wallEpoch(now)
        val role = RotatingDiscoveryIds.ROLE_CALL_OFFER
        val entry = RotatingDiscoveryIds.ownEntry(dayKey, node, epoch, role)
        // The opening travels through its codec as the peer sends it.
        val received = DiscoveryOpeningCodec.decode(DiscoveryOpeningCodec.encode(listOf(entry)))
        val offer = offerFrom(entry)
        DiscoverySelectionCheck.unixSeconds = { now }
        try {
            assertEquals(DiscoverySelectionCheck.Result.PASS, DiscoverySelectionCheck.check(offer, role, node, received))
            // The same opening checked against a different node id must not match.
            assertEquals(
                DiscoverySelectionCheck.Result.OPENING_MISMATCH,
                DiscoverySelectionCheck.check(offer, role, other, received),
            )
            assertEquals(
                DiscoverySelectionCheck.Result.OPENING_MISMATCH,
                DiscoverySelectionCheck.check(offer, RotatingDiscoveryIds.ROLE_STREAM_OFFER, node, received),
            )
            // With no opening received at all, the result is missing rather than a mismatch.
            assertEquals(DiscoverySelectionCheck.Result.OPENING_MISSING, DiscoverySelectionCheck.check(offer, role, node, null))
            // One epoch beyond the allowed tolerance, so the same opening is now stale.
            val later = now + (DiscoverySelectionCheck.EPOCH_TOLERANCE + 1) * RotatingDiscoveryIds.epochSeconds
            DiscoverySelectionCheck.unixSeconds = { later }
            assertEquals(DiscoverySelectionCheck.Result.OPENING_STALE, DiscoverySelectionCheck.check(offer, role, node, received))
        } finally {
            DiscoverySelectionCheck.unixSeconds = DiscoverySelectionCheck::systemUnixSeconds
        }
    }
}
