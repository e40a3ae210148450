package com.example.bluetoothtest

/** Hint carried in bit 5 of an offer's capability summary. */
object Bmh3Hint {
    const val SUMMARY_BIT = 0x20

    /** Only non-rotating private call offers may carry the hint. */
    fun mayCarry(offer: DiscoveryAnnouncement): Boolean = offer.isPrivateCallOffer() && !offer.rotating

    /**
     * Re-checks eligibility, so a stray 0x20 bit on a rotating or non-private offer never counts
     * as the hint.
     */
    fun hasHint(offer: DiscoveryAnnouncement): Boolean = mayCarry(offer) && (offer.capabilitySummary and SUMMARY_BIT) != 0

    /** Sets the hint bit when enabled, eligible, at zero route cost and without flag 0x02; otherwise returns [base]. */
    fun offerFor(base: DiscoveryAnnouncement, enabled: Boolean): DiscoveryAnnouncement {
        // Any failed condition returns the same instance unchanged.
        if (!enabled || !mayCarry(base) || base.routeCost != 0) return base
        if (base.flags and 0x02 != 0) return base
        return base.copy(capabilitySummary = base.capabilitySummary or SUMMARY_BIT)
    }
}
