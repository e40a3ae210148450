package com.example.bluetoothtest

/** A BLE offer seen while scanning, with its first and last sighting and how often it was seen. */
class SeenOffer<P>(
    val peer: P,
    val address: String,
    val announcement: DiscoveryAnnouncement,
    val rssi: Int,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val count: Int,
) {
    val rdi: ByteArray get() = announcement.nodeIdPrefix
    /**
     * These are worked out from the announcement on every read and are not stored.
     */
    val consents: Boolean get() = RelayedCalls.consents(announcement, true)
    val helper: Boolean get() = RelayedCalls.isRelayHelperOffer(announcement, true)
}
