package com.example.bluetoothtest

/**
 * One sighting of peer; rssi may be null for that address.
 */
class OfferSighting<P : Any>(
    val peer: P,
    val announcement: DiscoveryAnnouncement,
    val seenMs: Long,      // time of the sighting
    val address: String,   // radio address of this sighting
    val rssi: Int?,        // RSSI heard for that address
)
