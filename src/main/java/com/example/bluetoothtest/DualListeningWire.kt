package com.example.bluetoothtest

/**
 * The whole wire change: one bit in a byte that exists already.
 */
object DualListeningWire {
    /**
     * The hint is bit 0x08 of capabilitySummary; the other bits keep their meaning.
     */
    const val SUMMARY_BIT = 0x08

    /** Only a private L2CAP call offer with no route cost and without flag bit 2 can carry the hint. */
    fun mayCarry(offer: DiscoveryAnnouncement): Boolean =
        isPrivateCallOffer(offer) &&
            offer.routeCost == 0 &&
            transportOption(offer) == BluetoothTransportOption.BLE_L2CAP &&
            offer.flags and 2 == 0

    /** The hint counts only on an offer that may carry it. */
    fun hasHint(offer: DiscoveryAnnouncement): Boolean =
        mayCarry(offer) && offer.capabilitySummary and SUMMARY_BIT != 0

    /**
     * What a listener advertises. The bit is set only while the secondary listener is ready,
     * so an offer never promises a transport that is not reachable.
     */
    fun offerFor(base: DiscoveryAnnouncement, enabled: Boolean, secondaryReady: Boolean): DiscoveryAnnouncement =
        if (enabled && secondaryReady && mayCarry(base)) {
            // OR keeps the other summary bits: 0x03 becomes 0x0b.
            base.copy(capabilitySummary = base.capabilitySummary or SUMMARY_BIT)
        } else {
            base
        }

    /** The offer with the hint bit cleared. */
    fun stripped(offer: DiscoveryAnnouncement): DiscoveryAnnouncement =
        if (offer.capabilitySummary and SUMMARY_BIT != 0) {
            // Only 0x08 is cleared, so 0x0b becomes 0x03; an offer without the bit is returned as
            // it is.
            offer.copy(capabilitySummary = offer.capabilitySummary and SUMMARY_BIT.inv())
        } else {
            offer
        }

    /** The transports an offer promises to answer on. */
    fun offeredTransports(offer: DiscoveryAnnouncement): Set<BluetoothTransportOption> {
        val primary = transportOption(offer)
        // hasHint also checks mayCarry, so a stray bit on a GATT or RFCOMM offer adds nothing.
        // With the hint the primary is L2CAP, so the set holds two distinct transports.
        return if (hasHint(offer)) {
            setOf(primary, BluetoothTransportOption.BLE_GATT)
        } else {
            setOf(primary)
        }
    }
}
