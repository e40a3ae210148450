package com.example.bluetoothtest

/** Owner of the downstream child connection's Wi-Fi hop. Keyframe is local, no upstream, no reassert. */
internal class ChildHopOwner(
    private val sendLoad: HopSendLoad,
    private val connection: () -> ReceiverStreamForwarder.ChildConnection?,
    private val receiver: ReceiverStreamForwarder,
) : HopOwner {
    /**
     * The change is announced first and the send load updated next; the live child's pacer is then
     * reseeded.
     */
    override fun sendCarrierChanged(kind: CarrierKind) {
        LinkChangeEvents.carrierChanged()
        sendLoad.onSendCarrier(kind)
        // Reseed the live child's pacer for the new carrier.
        connection()?.let { LinkPacerSeed.seed(it.pacer, receiver.transport, shortLabel(it.nodeId), kind) }
    }

    override fun localKeyframeNeeded() {
        // With no live child connection there is nothing to resync.
        val link = connection() ?: return
        // Resync the child and, unless the stream is audio only, request a keyframe.
        receiver.core.resyncChild(link.endpoint.peerNodeId)
        if (!receiver.header.isAudioOnly) receiver.onChildKeyFrameNeeded()
    }

    /**
     * The HopOwner default is used unchanged.
     */
    override fun wifiReady(): Bwf.Ready {
        return super.wifiReady() }

    /**
     * A child hop has no upstream peer to request a keyframe from.
     */
    override fun peerKeyframeNeeded() {}

    override fun hopEnded(reason: String) {
        // Without a live connection there is no child to remove.
        val link = connection() ?: return
        // This is checked before removeChild so the decision reflects the child as it was before
        // removal.
        val wasCurrent =
            receiver.child === link // remove the exact child, not whichever is current now
        receiver.removeChild(link)
        if (wasCurrent) {
            // The current child is gone; restart presence.
            receiver.restartPresence()
        }
    }

    /**
     * A child hop has no state to reassert.
     */
    override fun reassertState() {}

    override fun bluetoothBudgetKbps(): Int? =
        LinkCapacity.measuredLinkKbps(receiver.transport, CarrierKind.BLUETOOTH)

    override fun targetKbps(): Int? = receiver.streamBitrateKbps
}
