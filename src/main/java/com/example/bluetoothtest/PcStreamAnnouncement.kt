/*
 * Validates a PC stream announcement in stages: the header byte, the total length, the core fields
 * decoded by DiscoveryAnnouncementCodec, then rules shared by both kinds and rules per kind. Each
 * failed stage throws PcAnnouncementException with the matching PcAnnouncementError, and a passing
 * buffer returns the decoded core unchanged.
 */
package com.example.bluetoothtest

/**
 * PC stream announcement: a 1-byte header over the 22-byte core field block decoded by
 * [DiscoveryAnnouncementCodec]. The header's upper nibble is 1; the lower nibble is the kind
 * (1 or 2), and each kind has its own field rules.
 */
object PcStreamAnnouncement {
    private const val OFFER_SUMMARY_BASE: Int = 0x47

    /**
     * Kind 2 capability summaries may set only these bits: the base bits, plus
     * VideoCodecMap.summaryBit(5) when hevc is on.
     */
    fun offerSummaryMask(hevc: Boolean): Int =
        OFFER_SUMMARY_BASE or (if (hevc) VideoCodecMap.summaryBit(5) else 0)

    fun decode(
        bytes: ByteArray,
        hevc: Boolean = VideoCodecSwitches.hevc,
    ): DiscoveryAnnouncement {
        fun fail(error: PcAnnouncementError): Nothing =
            throw PcAnnouncementException(error, "Invalid PC stream announcement")

        if (bytes.isEmpty()) fail(PcAnnouncementError.Length)
        val header = bytes[0].toInt() and 0xFF
        // Checked before kind and length, so a wrong upper nibble reports Version whatever the
        // size; header 0x12 passes as kind 2.
        if (header ushr 4 != 1) fail(PcAnnouncementError.Version)
        val kind = header and 0x0F
        if (kind !in 1 until 3) fail(PcAnnouncementError.Kind)
        if (bytes.size != 23) fail(PcAnnouncementError.Length)
        val decoded = try {
            DiscoveryAnnouncementCodec.decode(bytes.copyOfRange(1, 23))
        } catch (e: IllegalArgumentException) {
            // A codec rejection of the 22-byte block is reported as Fields.
            fail(PcAnnouncementError.Fields)
        }
        val valid = decoded.version == 5 &&
            decoded.streamToken < 0 &&
            when (kind) {
                // Kind 1 accepts flags 9 with no recovery prefix and zero sequence, size and fps,
                // or flags 137 with a prefix holding a nonzero byte; kind 2 ignores flag bit 0x20
                // and forbids a prefix.
                1 -> (
                    (
                        decoded.flags == 9 &&
                            decoded.recoveryFromNodeIdPrefix == null &&
                            decoded.sequence == 0 && decoded.streamWidth == 0 &&
                            decoded.streamHeight == 0 && decoded.streamFps == 0
                        ) ||
                        (
                            decoded.flags == 137 &&
                                decoded.recoveryFromNodeIdPrefix?.any { it.toInt() != 0 } == true
                            )
                    ) && decoded.capabilitySummary == 0
                else -> (decoded.flags and 0x20.inv()) == 12 &&
                    (decoded.capabilitySummary and offerSummaryMask(hevc).inv()) == 0 &&
                    decoded.routeCost == 0 &&
                    decoded.recoveryFromNodeIdPrefix == null
            }
        if (!valid) fail(PcAnnouncementError.Fields)
        return decoded
    }
}
