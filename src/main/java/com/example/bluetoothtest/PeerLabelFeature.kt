package com.example.bluetoothtest

/**
 * Names and stream titles: this phone's own choices, set from the settings at start, and the
 * capability that tells peers labels may be sent to them.
 */
object PeerLabelFeature {
    /** Bit of [NodeCapabilities.transportMask] with which a peer accepts LABELS records. */
    const val CAPABILITY_BIT = 0x20

    /** The name this phone shows to others; null or blank for none. */
    @Volatile var localName: String? = null

    /** Who may learn [localName]. */
    @Volatile var audience: NamesAudience = NamesAudience.EVERYONE

    /** The title given to this phone's own live stream, if any. */
    @Volatile var localStreamTitle: String? = null

    /** Whether stream titles are read from advertised title pages. */
    @Volatile var titlePagesEnabled: Boolean = false

    /** Labels flow only when this side has them on and the peer announced the capability. */
    fun negotiated(local: Boolean, peerCapabilities: NodeCapabilities): Boolean =
        local && (peerCapabilities.transportMask and CAPABILITY_BIT) != 0
}
