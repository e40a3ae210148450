package com.example.bluetoothtest

import android.net.wifi.p2p.WifiP2pManager
import com.example.bluetoothtest.WifiEligibility.DeclineReason

/**
 * Pure policy for the Wi-Fi Direct transport: name validation, band
 * policy, failure classification and decline mapping.
 */
object DirectPolicy {

    /** Whether a host join has been proven; currently off. */
    const val WINDOWS_HOST_JOIN_PROVEN = false

    /**
     * Maps a framework failure reason to a [DirectFailure]. A BUSY failure
     * carries a backoff (1s, then 2s) while fewer than
     * [DirectLimits.BUSY_RETRIES] retries were made; other failures do not
     * retry.
     */
    fun classify(reason: Int, busyRetries: Int): Pair<DirectFailure, Long?> = when (reason) {
        WifiP2pManager.BUSY ->
            if (busyRetries < DirectLimits.BUSY_RETRIES) {
                // The backoff doubles per retry: 0 retries gives 1000 ms, 1 gives 2000 ms, and
                // from 2 on the result carries null.
                DirectFailure.BUSY to (1_000L shl busyRetries)
            } else {
                // Once retries are used up, the failure is still BUSY but carries no backoff.
                DirectFailure.BUSY to null
            }
        // Reason 4 is matched by its raw value, not through a WifiP2pManager constant.
        4 -> DirectFailure.NO_PERMISSION to null
        WifiP2pManager.P2P_UNSUPPORTED -> DirectFailure.UNSUPPORTED to null
        // This gives the same outcome as the else branch.
        WifiP2pManager.ERROR,
        3 -> DirectFailure.PLATFORM_ERROR to null
        else -> DirectFailure.PLATFORM_ERROR to null
    }

    /** Only failures that show a local platform fault count; every other
     *  member, including new ones, does not. */
    fun countsAsLocalFault(failure: DirectFailure): Boolean = when (failure) {
        // Any member not listed here, including a new one, does not count as a local fault.
        DirectFailure.PLATFORM_ERROR,
        DirectFailure.UNSUPPORTED,
        DirectFailure.BAD_CONFIG -> true
        else -> false
    }

    /**
     * Every direct failure has an explicit decline reason, so a new member
     * is a compile error rather than a silent wrong bucket. Local negatives
     * (NO_PERMISSION, UNSUPPORTED) are NOT_ELIGIBLE.
     */
    fun declineFor(failure: DirectFailure): DeclineReason = when (failure) {
        DirectFailure.NO_PERMISSION,
        DirectFailure.UNSUPPORTED -> DeclineReason.NOT_ELIGIBLE
        // BAND_24 is the only failure mapped to NOT_5GHZ.
        DirectFailure.BAND_24 -> DeclineReason.NOT_5GHZ
        DirectFailure.BAD_CONFIG,
        DirectFailure.PLATFORM_ERROR,
        DirectFailure.NO_ADDRESS,
        DirectFailure.CREDS_OFF_LINK,
        DirectFailure.TIMEOUT,
        DirectFailure.RECORD_UNAVAILABLE,
        DirectFailure.LOST -> DeclineReason.SETUP_FAILED
        DirectFailure.BUSY,
        DirectFailure.FOREIGN_GROUP -> DeclineReason.BUSY
        DirectFailure.SUBNET_OVERLAP -> DeclineReason.WIFI_UNAVAILABLE
    }

    /** Checks the SSID and passphrase against the offline app-share rules. */
    fun validNames(ssid: String, psk: String): Boolean =
        OfflineAppSharePolicy.validNetworkName(ssid) &&
            OfflineAppSharePolicy.validPassphrase(psk)

    /** True for frequencies in the 5 GHz band or above (from 4900 MHz). */
    fun bandOk(frequencyMhz: Int): Boolean = frequencyMhz >= 4900

    /**
     * Operating frequency to request for the host: the station's frequency
     * when it lies in 4900..[DirectLimits.HOST_5GHZ_MAX_MHZ] MHz and outside
     * 5250..5730 MHz, otherwise 0 (no request).
     */
    fun hostFrequency(staFrequencyMhz: Int?): Int {
        // A null station frequency gives 0.
        staFrequencyMhz?.let {
            // For example, 5180 and 5745 are returned, while 5500 (inside 5250..5730), 5900 (above
            // 5895) and 2437 all give 0.
            if (it in
                4900..DirectLimits.HOST_5GHZ_MAX_MHZ &&
                it !in 5250..5730
            ) return it
        }
        return 0
    }

    /** A peer may join only when it reports direct-client support. */
    fun mayJoin(peer: Bwf.Caps): Boolean = peer.directClient

    /** True from API 33, or while the app is visible or a location
     *  service is held. */
    fun p2pForegroundOk(api: Int, appVisible: Boolean, locationServiceHeld: Boolean): Boolean =
        api >= 33 || appVisible || locationServiceHeld
}
