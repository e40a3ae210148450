/*
 * Records one discovered announcement with its handle, session generation, epoch and sighting
 * time, keyed by node prefix.
 */
package com.example.bluetoothtest

class WifiSighting(
    val key: String,
    val announcement: DiscoveryAnnouncement,
    val handle: Any,
    val sessionGeneration: Long,
    val epoch: Long,
    val seenMs: Long,
) {
    companion object {
        /**
         * Each byte becomes two lowercase hex digits, so bytes 0x0A, 0xFF give "0aff".
         */
        fun keyOf(announcement: DiscoveryAnnouncement): String = announcement.nodeIdPrefix.joinToString("") { "%02x".format(it) }
    }
}
