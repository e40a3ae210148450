package com.example.bluetoothtest

/**
 * Admission rules of the private-call relay chain. A relay sits between a caller (its parent) and
 * the phone whose offer it relays (its child): the callee itself for a direct offer (route cost 0),
 * or the next relay for a relayed one. Each relay advertises the callee's offer one route cost
 * higher, and a chain holds at most [PrivateCallSignalMessage.MAX_RELAY_HOPS] relays, the most an
 * invitation's relay count can carry.
 *
 * Problems are returned as the message of the refusal, null when the link is admitted.
 */
internal object PrivateCallRelayChain {
    /** Whether this phone may relay [offer]: never its own, and only within the chain limit. */
    fun admitsOffer(offer: DiscoveryAnnouncement, localPrefix: ByteArray, chainEnabled: Boolean): Boolean =
        !offer.nodeIdPrefix.contentEquals(localPrefix.copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)) &&
            // Without the chain only direct offers are relayed, so this relay advertises cost 1.
            offer.routeCost < if (chainEnabled) PrivateCallSignalMessage.MAX_RELAY_HOPS else 1

    /**
     * The capabilities a relay authenticates with. In a chain it declares room for a child, which
     * is how the relay above tells it from an endpoint.
     */
    fun relayCapabilities(base: NodeCapabilities, chainEnabled: Boolean): NodeCapabilities =
        if (chainEnabled) base.copy(maxChildren = maxOf(base.maxChildren, 1)) else base

    /**
     * Checks the authenticated child against the [offer] it was dialled for. For a direct offer the
     * child must be the phone that announced it: its node prefix, or for a rotating offer a passed
     * selection check ([opensOffer]); a rotating relay-helper offer is left to the helper checks
     * that follow. For a relayed offer the prefix names the callee further down, so the child must
     * be a relay.
     */
    fun childProblem(
        offer: DiscoveryAnnouncement,
        childNodeId: ByteArray,
        childMaxChildren: Int,
        localNodeId: ByteArray,
        chainEnabled: Boolean,
        childTransportMask: Int,
        opensOffer: Boolean,
    ): String? {
        val childPrefix = childNodeId.copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)
        if (childPrefix.contentEquals(localNodeId.copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES))) {
            return "Private-call relay reached itself"
        }
        if (offer.routeCost > 0) {
            if (!chainEnabled) return "Private-call relay chain is off"
            return if (childMaxChildren < 1) "Next hop of a relayed private call is not a relay" else null
        }
        val matches = if (offer.rotating) {
            opensOffer || (
                offer.flags and HELPER_OFFER_FLAGS == HELPER_OFFER_FLAGS &&
                    childTransportMask and HELPER_LINK_BITS == HELPER_LINK_BITS &&
                    childMaxChildren >= 1
                )
        } else {
            childPrefix.contentEquals(offer.nodeIdPrefix)
        }
        return if (matches) null else "Authenticated callee is not the selected phone"
    }

    /**
     * Checks the authenticated parent: it may be neither this phone, nor the child, nor the
     * callee the call is relayed to, any of which would close a loop. The same rules hold for a
     * single relay and a chain.
     */
    @Suppress("UNUSED_PARAMETER")
    fun parentProblem(
        parentNodeId: ByteArray,
        childNodeId: ByteArray,
        calleePrefix: ByteArray,
        localNodeId: ByteArray,
        chainEnabled: Boolean,
    ): String? {
        val parentPrefix = parentNodeId.copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)
        return when {
            parentNodeId.contentEquals(localNodeId) -> "Private-call relay cannot relay its own call"
            parentNodeId.contentEquals(childNodeId) -> "Private-call caller and callee are the same phone"
            parentPrefix.contentEquals(calleePrefix.copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)) ->
                "Private-call caller is the callee"
            else -> null
        }
    }

    /**
     * Whether the Classic link to the child is checked against the offer's prefix: only a direct
     * offer's prefix names the phone on the other end of the link.
     */
    fun verifyChildLinkPrefix(offer: DiscoveryAnnouncement, chainEnabled: Boolean): Boolean =
        !(chainEnabled && offer.routeCost > 0)

    /**
     * A relayed offer's prefix cannot be resolved to another address, so Classic dials only the
     * device that was seen advertising it.
     */
    fun classicExactChildOnly(offer: DiscoveryAnnouncement, chainEnabled: Boolean): Boolean =
        chainEnabled && offer.routeCost > 0

    /**
     * The offer this relay advertises to its caller: the callee's, one route cost higher, marked
     * relay-capable and carrying this relay's own transport flag ([discoveryFlag]).
     */
    fun parentOffer(callee: DiscoveryAnnouncement, discoveryFlag: Int): DiscoveryAnnouncement =
        callee.copy(
            flags = (callee.flags and TRANSPORT_FLAGS.inv()) or discoveryFlag or
                DiscoveryAnnouncement.FLAG_RELAY_CAPABLE,
            routeCost = callee.routeCost + 1,
        )

    private const val TRANSPORT_FLAGS =
        DiscoveryAnnouncement.FLAG_GATT_TRANSPORT or DiscoveryAnnouncement.FLAG_CLASSIC_TRANSPORT

    /** A relay helper's offer: relay-capable and accepting connections. */
    private const val HELPER_OFFER_FLAGS =
        DiscoveryAnnouncement.FLAG_RELAY_CAPABLE or DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS

    /** The link (0x10) and relay (0x40) bits a relay helper authenticates with. */
    private const val HELPER_LINK_BITS = 0x50
}
