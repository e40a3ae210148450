/*
 * Remembers a stream offer by its logical token and capability summary, so a later announcement
 * can be recognised as the same stream even if it comes over another route.
 */
package com.example.bluetoothtest

data class LogicalStreamTarget(val token: Int, val codecCapability: Int) {
    /**
     * A non-offer never matches, even with an equal token and capability.
     */
    fun matches(announcement: DiscoveryAnnouncement): Boolean =
        announcement.isStreamOffer() &&
            token == announcement.logicalStreamToken() &&
            codecCapability == announcement.capabilitySummary

    companion object {
        fun from(announcement: DiscoveryAnnouncement) =
            LogicalStreamTarget(
                token = announcement.logicalStreamToken(),
                codecCapability = announcement.capabilitySummary,
            )
    }
}
