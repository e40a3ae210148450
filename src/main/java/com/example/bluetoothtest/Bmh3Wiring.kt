package com.example.bluetoothtest

import android.content.Context

/**
 * BMH3 options for links the app opens itself, built from the live switches: the feature and
 * its only/contacts-only modes, the pin store, and presence leases while ids rotate.
 */
object Bmh3Wiring {
    /**
     * Initiator options toward [selected] on [layer], or null for the plain handshake when
     * [Bmh3Choice] decides against BMH3. [relayed] links may be served over relay edges.
     */
    fun initiator(
        context: Context,
        selected: DiscoveryAnnouncement?,
        layer: Bmh3Policy.Layer,
        relayed: Boolean,
    ): Bmh3InitiatorOptions? {
        val pins = Bmh3Android.pins(context)
        val pinned = selected != null && pins.isPinned(selected.nodeIdPrefix)
        if (!Bmh3Choice.decide(Bmh3Feature.enabled, Bmh3Feature.only, selected, pinned).bmh3) return null
        return Bmh3Policy.initiatorOptions(
            selected,
            layer,
            Bmh3Android::log,
            pinResult = pinSink(context, selected),
            leaseSource = leaseSource(RotatingDiscoveryFeature.enabled),
            relayEdges = relayed,
        )
    }

    /**
     * Listener options over this node's [opening] and [fixedPrefix], or null for the plain
     * handshake while BMH3 is off and not [requireBmh3]. Initiators that show their real
     * identity pass [PeerIdentityGate] (a blocked one is refused). With a shown meet code
     * ([qrDisplay]) its tag is checked too, reserved through [qrGate].
     */
    fun responder(
        opening: List<OpeningEntry>,
        fixedPrefix: ByteArray,
        requireBmh3: Boolean,
        qrDisplay: QrCodeDisplay? = null,
        qrGate: QrConnectionGate? = null,
    ): Bmh3ResponderOptions? {
        if (!Bmh3Feature.enabled && !requireBmh3) return null
        return Bmh3Policy.responderOptions(
            opening,
            fixedPrefix,
            admitInitiator = { peer, _ ->
                if (!peer.pseudonymous) PeerIdentityGate.admit(peer.nodeId, peer.spki)
                true
            },
            log = Bmh3Android::log,
            leaseSource = leaseSource(RotatingDiscoveryFeature.enabled),
            qrDisplay = qrDisplay,
            qrGate = qrGate,
        )
    }

    /**
     * Options for one relay hop toward [hop]: untagged with a throwaway identity when
     * [pseudonymous], else as any link, with leases while [rotating].
     */
    fun relayHop(
        context: Context,
        hop: DiscoveryAnnouncement,
        rotating: Boolean,
        pseudonymous: Boolean,
    ): Bmh3InitiatorOptions =
        if (pseudonymous) {
            Bmh3Policy.relayHopOptions(hop, log = Bmh3Android::log)
        } else {
            Bmh3Policy.initiatorOptions(
                hop,
                Bmh3Policy.Layer.LINK,
                Bmh3Android::log,
                pinResult = pinSink(context, hop),
                leaseSource = leaseSource(rotating),
            )
        }

    // Pins are kept by the 6-byte node prefix that announcements carry; rotating offers are
    // never pinned.
    private fun pinSink(context: Context, selected: DiscoveryAnnouncement?): ((Bmh3Peer) -> Unit)? =
        if (selected == null || selected.rotating) null
        else { peer -> Bmh3Android.pinLater(context, peer.nodeId.toByteArray().copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)) }

    private fun leaseSource(rotating: Boolean): Bmh3LeaseSource? = if (rotating) PresenceLeaseSource else null
}
