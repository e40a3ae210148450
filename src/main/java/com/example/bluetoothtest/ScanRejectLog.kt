package com.example.bluetoothtest

/**
 * Logs the first rejected discovery seen from each address. `max` caps
 * how many addresses are tracked; the caller owns thread-safety. Returns
 * the line to write, or null once the cap is reached or this address was
 * already seen.
 */
class ScanRejectLog(private val max: Int = 24) {
    private val seen = HashSet<String>()

    fun line(
        scanner: String,
        address: String,
        announcement: DiscoveryAnnouncement,
        rssi: Int,
    ): String? {
        // The cap is checked before add, so once full no new address is recorded; with max 24 the
        // 25th distinct address returns null.
        if (seen.size >= max || !seen.add(address)) return null
        return "scan_reject: scanner=$scanner | address=$address " +
            "| version=${announcement.version} | rotating=${announcement.rotating} " +
            "| callOffer=${announcement.isPrivateCallOffer()} | window=${announcement.isWindowOffer} " +
            "| cost=${announcement.routeCost} | " +
            String.format(
                "flags=0x%02x | id=%s | rssi=%d",
                announcement.flags,
                announcement.nodeIdPrefix.joinToString("") { String.format("%02x", it) },
                rssi,
            )
    }
}
