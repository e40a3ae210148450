/*
 * Decides whether stream offers and viewer requests use rotating IDs. It rebuilds a base
 * announcement around an OpeningEntry: the entry's ID replaces the node ID prefix, the version
 * becomes 5, and RotatingAdvertFields finishes the announcement for its kind.
 */
package com.example.bluetoothtest

object RotatingStreamAnnouncements {
    fun offerRotates(featureOn: Boolean, transport: BluetoothTransportOption): Boolean =
        featureOn && transport != BluetoothTransportOption.CLASSIC_RFCOMM

    /**
     * A viewer request rotates only when the offer it answers rotates, and never over classic
     * RFCOMM.
     */
    fun viewerRequestRotates(
        featureOn: Boolean,
        transport: BluetoothTransportOption,
        selectedOfferRotating: Boolean,
    ): Boolean =
        featureOn && transport != BluetoothTransportOption.CLASSIC_RFCOMM && selectedOfferRotating

    fun streamOffer(
        base: DiscoveryAnnouncement,
        entry: OpeningEntry,
        logicalToken: Int,
    ): DiscoveryAnnouncement {
        require(entry.role == RotatingDiscoveryIds.ROLE_STREAM_OFFER) {
            "A stream offer uses the role-1 RDI"
        }
        // The stream token is built from the logical token together with the rotating ID.
        return RotatingAdvertFields.forStreamOffer(
            base.copy(
                nodeIdPrefix = entry.rdi,
                streamToken = StreamRouteToken.forAdvertiser(logicalToken, entry.rdi),
                version = 5,
            ),
        )
    }

    fun viewerRequest(
        base: DiscoveryAnnouncement,
        entry: OpeningEntry,
        recoveryHint: ByteArray?,
    ): DiscoveryAnnouncement {
        require(entry.role == RotatingDiscoveryIds.ROLE_VIEWER_REQUEST) {
            "A viewer request uses the role-2 RDI"
        }
        // Flag bit 0x80 is set exactly when a recovery hint is attached.
        val hint = recoveryHint?.copyOf()
        return RotatingAdvertFields.forViewerRequest(
            base.copy(
                nodeIdPrefix = entry.rdi,
                flags = base.flags and 0x80.inv() or
                    if (hint != null) 0x80 else 0,
                recoveryFromNodeIdPrefix = hint,
                version = 5,
            ),
        )
    }
}
