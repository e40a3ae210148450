package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Process-wide relay route tables (Design C): one for classic and one for
 * rotating discovery, fed from scan pages and offers.
 */
object RelayedCallsRuntime {
    @Volatile
    internal var table: ReachTable<BleL2capPeer>? = null

    @Volatile
    internal var rotatingTable: ReachTable<BleL2capPeer>? = null

    // Rotating offers recorded while relay seek is active.
    internal val seekOffers: RecentCallOffers = RecentCallOffers(clock = { nowMs() })

    /** False when [bytes] are not taken as a reach page; an undecodable reach page still counts as taken. */
    internal fun onScanPage(
        bytes: ByteArray,
        address: String,
    ): Boolean {
        // With neither table set up, the bytes are left for other handling.
        if (table == null && rotatingTable == null) return false
        if (!RelayedCallsFeature.enabled || !ReachPageCodec.isReachPage(bytes)) return false
        val page = runCatching { ReachPageCodec.decode(bytes) }.getOrNull() ?: return true
        // Rotating pages are dropped unless rotating relayed calls are active.
        if (page.rotating && !RelayedCallsFeature.rotatingActive(RotatingDiscoveryFeature.enabled)) return false
        // Counted even when the table for this page's kind is null.
        pagesSeen++
        (if (page.rotating) rotatingTable else table)?.observePage(page, address)
        return true
    }

    internal fun onScanOffer(
        peer: BleL2capPeer,
        address: String,
        rssi: Int?,
    ) {
        // Seek offers are recorded before the table and enabled checks, so they are kept even when
        // no table exists or the feature is off.
        if (RelaySeekFeature.active() && peer.announcement.rotating) {
            // A missing RSSI is stored as -127.
            seekOffers.record(peer, address, rssi ?: -127)
        }
        val current = (if (peer.announcement.rotating) rotatingTable else table) ?: return
        // Offers are counted and stored only while the feature is on.
        if (!RelayedCallsFeature.enabled) return
        offersSeen++
        current.observeOffer(peer, peer.announcement, address, rssi)
    }

    @Volatile
    internal var pagesSeen = 0L

    @Volatile
    internal var offersSeen = 0L

    /**
     * Relayed peers for [transport] from both route tables; classic RFCOMM
     * gets none. Offers are filtered to the same transport.
     */
    fun relayedPeers(transport: BluetoothTransportOption): List<BleL2capPeer> {
        if (!RelayedCallsFeature.enabled ||
            transport == BluetoothTransportOption.CLASSIC_RFCOMM
        ) {
            return emptyList()
        }
        val accept: (DiscoveryAnnouncement) -> Boolean = { transportOption(it) == transport }
        return listOfNotNull(table, rotatingTable).flatMap { table ->
            val viaFilter = RelayedCallsFeature.requireRelays > 0
            table.relayedTargets(accept, viaFilter).mapNotNull { target ->
                bestPeerFor(table, target, transport, accept)
            }
        }
    }

    // Best route toward one contact, transport-matched like relayedPeers.
    fun peerFor(
        target: ByteArray,
        transport: BluetoothTransportOption,
        rotating: Boolean = false,
    ): BleL2capPeer? {
        val table = (if (rotating) rotatingTable else table) ?: return null
        val accept: (DiscoveryAnnouncement) -> Boolean = { transportOption(it) == transport }
        return bestPeerFor(table, target, transport, accept)
    }

    private fun bestPeerFor(
        table: ReachTable<BleL2capPeer>,
        target: ByteArray,
        transport: BluetoothTransportOption,
        accept: (DiscoveryAnnouncement) -> Boolean,
    ): BleL2capPeer? {
        val route = table.callerRoutes(
            target,
            accept = accept,
            requireRelays = RelayedCallsFeature.requireRelays,
            firstHopPin = RelayedCallsFeature.helperPin,
        ).firstOrNull { it.nextHop != null } ?: return null
        val hop = route.hop.peer
        val ann = RelayedCalls.routedAnnouncement(target, route.relays, route.hop.announcement)
        // Throws IllegalArgumentException on a mismatch, and relayedPeers does not catch it.
        require(transportOption(ann) == transport) { "Route bearer differs from the call transport" }
        return BleL2capPeer(
            device = hop.device,
            label = "relayed [${target.prefixHex()}] via ${route.relays}",
            announcement = ann,
            relayRoute = RelayRoute(target.copyOf(), route.nextHop!!.copyOf(), route.relays, table.rotating),
        )
    }

    /**
     * elapsedRealtime is monotonic, so offer ages are unaffected by wall-clock changes.
     */
    internal fun nowMs(): Long = SystemClock.elapsedRealtime()

    /** Rediscovers the hop toward [target] from offers seen after [seenAfterMs] in the chosen table. */
    fun freshOffer(
        hopPrefix: ByteArray?,
        target: ByteArray,
        rotating: Boolean,
        seenAfterMs: Long,
    ): BleL2capPeer? = (if (rotating) rotatingTable else table)
        ?.rediscoverHop(hopPrefix, target, seenAfterMs)
        ?.peer
}
