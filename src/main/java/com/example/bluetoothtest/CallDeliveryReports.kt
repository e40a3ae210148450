package com.example.bluetoothtest

/**
 * Decides when video-call delivery reports are exchanged with the peer.
 *
 * Reports are produced only once the peer has accepted them and only for direct calls; relayed
 * rooms never emit them.
 */
internal class CallDeliveryReports(val enabled: Boolean) {
    @Volatile
    var peerAccepts = false
        private set

    val sendsHello: Boolean get() = enabled

    fun onPeerHeartbeat(report: LinkCapacityReport?): Boolean {
        // Returns true only for the first accepting heartbeat; nothing here sets peerAccepts back
        // to false.
        if (!enabled || peerAccepts) return false
        // A heartbeat without a report counts as support, while a report whose delivery is null
        // does not.
        val announcesSupport = report == null || report.delivery != null
        if (!announcesSupport) return false
        peerAccepts = true
        return true
    }

    fun deliveryFor(
        callKnown: Boolean,
        relayHops: Int,
        snapshot: () -> LinkDelivery,
    ): LinkDelivery? {
        if (!enabled || !peerAccepts || !callKnown || relayHops != 0) return null
        // A snapshot with no received bytes yields null, so no report is sent.
        return snapshot().takeIf { it.receivedBytes > 0L }
    }

    fun accepted(report: LinkCapacityReport): LinkDelivery? =
        report.delivery?.takeIf { enabled }
}
