package com.example.bluetoothtest

/**
 * Checks a call endpoint against the discovery announcement that selected it, using the opening
 * discovery record that arrived over the endpoint.
 */
object CallEndpointOpening {

    /** Transport-mask bit advertising the present-peer hello. */
    const val HELLO_BIT = 1 shl 3

    /** Adds [HELLO_BIT] to the advertised mask when the feature is on. */
    fun advertise(base: NodeCapabilities, featureOn: Boolean): NodeCapabilities =
        if (featureOn) base.copy(transportMask = base.transportMask or HELLO_BIT) else base

    /** Whether the feature is on here and the peer advertised [HELLO_BIT]. */
    fun negotiated(featureOn: Boolean, peer: NodeCapabilities): Boolean =
        featureOn && peer.transportMask and HELLO_BIT != 0

    /**
     * Runs the discovery selection check against the opening entries.
     *
     * @param direct For a rotating announcement that passed, a direct endpoint must have the same node id
     *   as the link; otherwise the result is [DiscoverySelectionCheck.Result.PREFIX_MISMATCH].
     */
    fun check(
        selected: DiscoveryAnnouncement,
        endpointNodeId: NodeId,
        linkNodeId: NodeId,
        direct: Boolean,
        opening: List<OpeningEntry>,
    ): DiscoverySelectionCheck.Result {
        // The fresh role is derived from the same announcement being checked.
        val base = DiscoverySelectionCheck.check(
            selected = selected,
            expectedRole = RotatingDiscoveryIds.roleFor(selected),
            peerNodeId = endpointNodeId.toByteArray(),
            openingEntries = opening,
        )
        // The node-id rule applies only to a rotating announcement that already passed. Any
        // failure, or any non-rotating announcement, is returned unchanged.
        if (base != DiscoverySelectionCheck.Result.PASS || !selected.rotating) {
            return base
        }
        // An endpoint that is not direct keeps the passing result whatever its node id.
        return if (!direct || endpointNodeId == linkNodeId) base
        else DiscoverySelectionCheck.Result.PREFIX_MISMATCH
    }

    /**
     * Checks the endpoint against its first record. A record that is not a discovery opening, or cannot
     * be decoded into one with entries, gives [DiscoverySelectionCheck.Result.OPENING_MISSING].
     */
    fun verifyFirstRecord(
        selected: DiscoveryAnnouncement,
        endpointNodeId: NodeId,
        linkNodeId: NodeId,
        direct: Boolean,
        first: EndToEndContentRecord,
    ): DiscoverySelectionCheck.Result {
        // The type is checked before decoding, so a non-discovery payload is never parsed.
        if (first.type != EndToEndContentType.DISCOVERY) return DiscoverySelectionCheck.Result.OPENING_MISSING
        // A decode error is caught, and so is a decoded message of another kind. Both give
        // OPENING_MISSING instead of throwing.
        val opening = runCatching { DiscoveryExchange.decode(first.payload) }.getOrNull()
            as? DiscoveryExchange.Opening ?: return DiscoverySelectionCheck.Result.OPENING_MISSING
        // An opening with null entries also counts as missing.
        return check(selected, endpointNodeId, linkNodeId, direct, opening.entries ?: return DiscoverySelectionCheck.Result.OPENING_MISSING)
    }
}
