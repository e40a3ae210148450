/*
 * Decodes a DiscoveryAnnouncement's flag and sequence bits into offer kinds, a capacity generation
 * and a transport, checks whether an offer is still fresh, and orders candidate routes. Routes are
 * grouped by LogicalStreamTarget, and each group is sorted by joinability, establishment rank,
 * route cost and hex node id.
 */
package com.example.bluetoothtest

internal const val STREAM_OFFER_STALE_MS = 12_000L

internal fun DiscoveryAnnouncement.isStreamOffer() = (flags and 0x04) != 0

/**
 * A full offer needs the 0x04 stream bit, a clear 0x80 flag bit (0x04 shl 5) and a set high
 * sequence bit. For example, flags 0x04 with sequence 0x85 qualifies, with capacityGeneration 5.
 */
internal fun DiscoveryAnnouncement.isFullStreamOffer() =
    isStreamOffer() && (flags and (0x04 shl 5)) == 0 && (sequence and 0x80) != 0

internal fun DiscoveryAnnouncement.capacityGeneration() = sequence and 0x7f

/**
 * If the stream bit is also set, the announcement counts only as a stream offer, not a private
 * call.
 */
internal fun DiscoveryAnnouncement.isPrivateCallOffer() =
    (flags and 0x40) != 0 && !isStreamOffer()

internal fun DiscoveryAnnouncement.isViewerRequest(streamToken: Int) =
    (flags and 0x01) != 0 && this.streamToken == streamToken

/**
 * The bound is inclusive: seen at 1000 and now 13000 is still fresh, while 13001 is stale.
 */
internal fun streamOfferIsFresh(lastSeenMs: Long, nowMs: Long) =
    nowMs - lastSeenMs <= STREAM_OFFER_STALE_MS

internal fun DiscoveryAnnouncement.usesGattTransport() = (flags and 0x08) != 0

internal fun DiscoveryAnnouncement.usesClassicTransport() = (flags and 0x10) != 0

/**
 * Classic is checked first, so flags holding both 0x10 and 0x08 give CLASSIC_RFCOMM. With neither
 * bit set, the transport is L2CAP.
 */
internal fun DiscoveryAnnouncement.transportOption(): BluetoothTransportOption = when {
    usesClassicTransport() -> BluetoothTransportOption.CLASSIC_RFCOMM
    usesGattTransport() -> BluetoothTransportOption.BLE_GATT
    else -> BluetoothTransportOption.BLE_L2CAP
}

// The plain-call forms the discovery, relay and call files use.
@JvmName("isStreamOfferOf")
internal fun isStreamOffer(announcement: DiscoveryAnnouncement) = announcement.isStreamOffer()
@JvmName("isPrivateCallOfferOf")
internal fun isPrivateCallOffer(announcement: DiscoveryAnnouncement) = announcement.isPrivateCallOffer()
@JvmName("usesClassicTransportOf")
internal fun usesClassicTransport(announcement: DiscoveryAnnouncement) = announcement.usesClassicTransport()
@JvmName("transportOptionOf")
internal fun transportOption(announcement: DiscoveryAnnouncement) = announcement.transportOption()

internal fun DiscoveryAnnouncement.logicalStreamToken(): Int =
    StreamRouteToken.logicalFrom(streamToken, nodeIdPrefix)

/**
 * The hex node id makes the final ordering deterministic when cost and transport tie.
 */
internal fun streamRouteRank(
    announcement: DiscoveryAnnouncement,
    preferredTransport: BluetoothTransportOption?
) = Triple(
    announcement.routeCost,
    if (announcement.transportOption() == preferredTransport) 0 else 1,
    announcement.nodeIdPrefix.joinToString("") { "%02x".format(it) }
)

/**
 * Groups routes by their logical stream and never lets equal route cost forcibly choose
 * BLE before Classic; within a group, joinable routes come first, then establishment rank,
 * then route cost and node id.
 */
internal fun <T> groupStreamRoutes(
    routes: List<T>,
    announcement: (T) -> DiscoveryAnnouncement,
    joinable: (T) -> Boolean,
    establishmentRank: (T) -> Int = { 0 }
): List<StreamRouteGroup<T>> = routes
    .groupBy { LogicalStreamTarget.from(announcement(it)) }
    .values
    .map { logicalRoutes ->
        logicalRoutes.sortedWith(
            compareBy<T> { if (joinable(it)) 0 else 1 }
                .thenBy(establishmentRank)
                .thenBy { streamRouteRank(announcement(it), null).first }
                .thenBy { streamRouteRank(announcement(it), null).third }
        )
            .let(::StreamRouteGroup)
    }
