package com.example.bluetoothtest

/**
 * Relayed private calls. Pure policy here — constants + announcement builders + link-layer gates.
 */
object RelayedCalls {
    /** Default bound on relays in a chain. */
    const val DEFAULT_MAX_RELAYS = 2

    /** Setup deadline. */
    const val SETUP_DEADLINE_MS = 20_000

    /** Link hello setup bit. */
    const val LINK_HELLO_SETUP_BIT = 0x10

    /** Wait before setup. */
    const val PRE_SETUP_WAIT_MS = SETUP_DEADLINE_MS.toLong()

    /**
     * A hop forwards the remaining deadline less a per-hop reserve. If that would leave less than
     * [MIN_REMAINING_MS], the invitation is not forwarded.
     */
    const val PER_HOP_RESERVE_MS = 1_000
    /**
     * 2,000 ms, a tenth of the 20,000 ms setup deadline.
     */
    const val MIN_REMAINING_MS = SETUP_DEADLINE_MS / 10

    /** Bound the live candidate fan-out without choosing a winner. */
    const val MAX_CANDIDATES = 3
    const val CANDIDATE_WINDOW_MS = 60_000L

    const val OFFER_FRESH_MS = 30_000L

    /** Ringing cap for relayed calls. */
    const val RELAYED_RINGING_CAP_MS: Long = 60_000L

    /** Bit 4 of the capability summary — this peer consents to relay. */
    const val CONSENT_BIT = 0x10

    fun relayedRingingCapMs(): Long {
        return RELAYED_RINGING_CAP_MS
    }

    /**
     * True when [offer] is a private-call offer of the expected rotation mode, at route cost zero,
     * carrying the consent bit.
     */
    fun consents(offer: DiscoveryAnnouncement, rotating: Boolean = false): Boolean =
        isPrivateCallOffer(offer) &&
            offer.rotating == rotating &&
            offer.routeCost == 0 &&
            offer.capabilitySummary and CONSENT_BIT != 0

    /**
     * The helper side of the arbitration: on BLE GATT, helper duty is blocked while an active
     * device-wide policy entry (one without a component) carries [CallRelayHelperCocOnly].
     */
    internal fun gattHelperDutyBlocked(
        transport: BluetoothTransportOption?,
        policy: () -> ResolvedDevicePolicy = { DeviceFamilyPolicy.current() },
    ): Boolean = transport == BluetoothTransportOption.BLE_GATT &&
        policy().active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<CallRelayHelperCocOnly>()
            .isNotEmpty()

    /** True when [offer] is a private-call relay helper of the expected rotation mode. */
    fun isRelayHelperOffer(offer: DiscoveryAnnouncement, rotating: Boolean = false): Boolean =
        isPrivateCallOffer(offer) &&
            offer.rotating == rotating && offer.routeCost == 0 &&
            offer.flags and 0x02 != 0 && offer.flags and 0x01 != 0

    /**
     * Apply the current local opt-in to an already-stamped [base] offer. Rotating (unless
     * [rotatingCompat]), routed or non-private offers are left unchanged; otherwise bit 4 of the
     * capability summary follows [consentOn] and flag bit 1 follows [helperActive].
     */
    fun offerFor(
        base: DiscoveryAnnouncement,
        consentOn: Boolean,
        helperActive: Boolean,
        rotatingCompat: Boolean = false,
    ): DiscoveryAnnouncement {
        // Rotating offers return before any other check unless rotatingCompat is set.
        if (base.rotating && !rotatingCompat) return base
        // Bits are only ever added here. A false consentOn or helperActive leaves the matching bit
        // as base carried it, and with both false base is returned as is.
        return if (base.routeCost != 0 || !isPrivateCallOffer(base) || (!consentOn && !helperActive)) {
            base
        } else {
            var caps = base.capabilitySummary
            if (consentOn) caps = caps or CONSENT_BIT
            // copy keeps every other field of base, including version and rotating.
            base.copy(
                flags = if (helperActive) base.flags or 0x02 else base.flags,
                capabilitySummary = caps,
            )
        }
    }

    /**
     * Link capabilities: with the feature on, the link bit (0x10); with an active helper also the
     * relay bit (0x40) and at least one child.
     */
    fun linkCapabilities(base: NodeCapabilities, featureOn: Boolean, helperActive: Boolean): NodeCapabilities {
        if (!featureOn) return base // feature off ⇒ no Link role, no relay bit.
        // The 0x10 link bit alone satisfies linkUnderstandsSetup. linkAcceptsSetup also needs 0x40
        // and a child slot, which the helperActive branch guarantees.
        var caps = base.transportMask or LINK_HELLO_SETUP_BIT
        var children = base.maxChildren
        if (helperActive) {
            caps = caps or 0x40
            children = maxOf(children, 1) // relaying implies carrying a child.
        }
        return base.copy(transportMask = caps, maxChildren = children)
    }

    /** True when a peer advertises the link and relay bits and room for at least one child. */
    fun linkAcceptsSetup(peer: NodeCapabilities): Boolean =
        peer.transportMask and LINK_HELLO_SETUP_BIT != 0 &&
            peer.transportMask and 0x40 != 0 &&
            peer.maxChildren >= 1

    /** Admit only a setup-capable peer; otherwise naming it would be a known timeout. */
    fun linkUnderstandsSetup(peer: NodeCapabilities): Boolean =
        peer.transportMask and LINK_HELLO_SETUP_BIT != 0

    /** `null` means the invitation is not forwarded. */
    fun nextHopRemainingMs(remainingMs: Int, elapsedMs: Long): Int? {
        // Computed in Long because elapsedMs is Long. Example: 20,000 remaining and 500 elapsed
        // gives 18,500. 3,000 remaining and 500 elapsed gives 1,500, which is below 2,000, so the
        // result is null.
        val next = remainingMs - elapsedMs - PER_HOP_RESERVE_MS
        return if (next >= MIN_REMAINING_MS) next.toInt() else null
    }

    /** Helper descriptor for [prefix]; the non-rotating form uses version 2. */
    fun hopOfferFor(prefix: ByteArray, rotating: Boolean): DiscoveryAnnouncement =
        if (rotating) {
            helperOfferFor(prefix)
        } else {
            // Only the version differs from the rotating descriptor. copyOf(6) truncates a longer
            // prefix and zero-pads a shorter one.
            helperOfferFor(prefix).copy(version = 2)
        }

    /** The announcement a relay helper advertises. */
    fun helperOfferFor(rdi: ByteArray): DiscoveryAnnouncement =
        DiscoveryAnnouncement(
            rdi.copyOf(6),
            0x43,
            0,
            0,
            0,
            0,
            version = 5,
        )

    /**
     * The announcement for [target] at route [cost], taking [hopOffer]'s version and its flag bits
     * 0x18; flag bit 1 is set only for a positive cost.
     */
    fun routedAnnouncement(
        target: ByteArray,
        cost: Int,
        hopOffer: DiscoveryAnnouncement,
    ): DiscoveryAnnouncement =
        DiscoveryAnnouncement(
            target.copyOf(6),
            (if (cost > 0) 0x02 else 0) or 0x41 or (hopOffer.flags and 0x18),
            3,
            0,
            cost,
            0,
            version = hopOffer.version,
        )
}
