/*
 * Builds a window-offer DiscoveryAnnouncement whose stream token comes from a four-byte name hash,
 * and reads that token back as four big-endian bytes.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

internal object WindowOffer {

    fun announcement(
        rdi: ByteArray,
        nameHash: ByteArray,
        transportFlags: Int = 0,
        capabilitySummary: Int = 3,
    ): DiscoveryAnnouncement {
        require(nameHash.size == 4)
        val token = NamePageCodec.hashToToken(nameHash)
        // Zero is excluded because commitment returns null for a zero token, so such an offer
        // could never yield bytes.
        require(token != 0) { "A zero hash means no commitment" }
        return DiscoveryAnnouncement(
            nodeIdPrefix = rdi,
            flags = transportFlags or 0x41,
            capabilitySummary = capabilitySummary,
            streamToken = token,
            routeCost = 0,
            sequence = 0,
            version = DiscoveryAnnouncement.WINDOW_VERSION,
        )
    }

    fun commitment(offer: DiscoveryAnnouncement): ByteArray? =
        if (!offer.isWindowOffer || offer.streamToken == 0) null
        else ByteBuffer.allocate(4).putInt(offer.streamToken).array()
}
