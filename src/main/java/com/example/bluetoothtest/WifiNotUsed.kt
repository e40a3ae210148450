package com.example.bluetoothtest

/**
 * The "Wi-Fi isn't used" resolver: which single reason to show. Pure like
 * [WifiEligibility]: facts in, one reason out. The first matching rule wins.
 */
object WifiNotUsed {

    /**
     * Local facts are read only when the decision allows neither way. If either way is allowed,
     * only the peer counts, and a null peer gives null.
     */
    fun reason(
        facts: WifiFacts,
        decision: WifiEligibility.Decision,
        peer: WifiPeerView?,
    ): WifiNotUsedReason? {
        // Neither way is allowed locally: the reason is on our side.
        if (!decision.aware && !decision.directGo) return facts.localReason()
        // Otherwise the reason, if any, is on the peer's side.
        peer?.let { return peerReason(it) }
        return null
    }

    private fun WifiFacts.localReason(): WifiNotUsedReason? = when {
        !switches.carrier -> WifiNotUsedReason.SWITCHED_OFF

        !wifiEnabled -> WifiNotUsedReason.WIFI_OFF

        hotspotActive -> WifiNotUsedReason.HOTSPOT

        batterySaver -> WifiNotUsedReason.BATTERY_SAVER
        // Unplugged only: on a charger the battery rule is off.
        batteryPercent < 15 && !charging -> WifiNotUsedReason.BATTERY_LOW

        // A status of 3 or higher blocks. Lower values fall through to later rules.
        thermalStatus >= 3 -> WifiNotUsedReason.HEAT
        // A 2.4 GHz network does not count against Direct.
        staFrequencyMhz?.let { it < 4900 } == true &&
            !debugAllow24Ghz && !switches.direct -> WifiNotUsedReason.NETWORK_24GHZ

        // Later in the order than the network rule, so a phone on 2.4 GHz that also lacks the
        // permission shows NETWORK_24GHZ.
        missingPermission() -> WifiNotUsedReason.NEEDS_PERMISSION

        // Location applies only below API 33, and only when wider reach or Direct is switched on.
        api < 33 && needsLocation() && !locationEnabled -> WifiNotUsedReason.NEEDS_LOCATION

        // Applies only on API 30 to 32, when neither wider reach nor Direct is on.
        api in 30..32 && !switches.widerReach && !switches.direct ->
            WifiNotUsedReason.WIDER_REACH_OFF

        (!featureAware && !featureDirect) ||
            (familyPolicyAwareOff && familyPolicyDirectOff) -> WifiNotUsedReason.THIS_PHONE_UNSUPPORTED

        nowMs < localFaultPauseUntilMs -> WifiNotUsedReason.RECENT_PROBLEM

        // A null otherAwareClientAttached counts as not attached.
        directGroupActive || freeNdp <= 0 || !awareAvailable ||
            otherAwareClientAttached == true -> WifiNotUsedReason.BUSY

        // Nothing local is wrong.
        else -> null
    }

    /**
     * On API 33 and above, only the nearby permission is checked; below that, only fine location.
     */
    private fun WifiFacts.missingPermission(): Boolean =
        if (api >= 33) !permissionNearby else !permissionFineLocation

    /** True when wider reach or Direct is switched on. */
    private fun WifiFacts.needsLocation(): Boolean =
        switches.widerReach || switches.direct

    /**
     * A decline wire takes precedence over peerBearers and stoppedBecause.
     */
    private fun peerReason(peer: WifiPeerView): WifiNotUsedReason? {
        // A decline from the peer always names a cause.
        peer.peerDeclineWire?.let { wire ->
            return when (wire) {
                WifiEligibility.DeclineReason.BUSY.wire ->
                    WifiNotUsedReason.OTHER_BUSY
                WifiEligibility.DeclineReason.WIFI_UNAVAILABLE.wire ->
                    WifiNotUsedReason.OTHER_WIFI_OFF
                WifiEligibility.DeclineReason.BATTERY_OR_THERMAL.wire ->
                    WifiNotUsedReason.OTHER_BATTERY_OR_HEAT
                WifiEligibility.DeclineReason.NOT_5GHZ.wire ->
                    WifiNotUsedReason.OTHER_NETWORK_24GHZ
                WifiEligibility.DeclineReason.SETUP_FAILED.wire,
                WifiEligibility.DeclineReason.LIMIT_OR_COOLDOWN.wire ->
                    WifiNotUsedReason.DID_NOT_HOLD
                else -> WifiNotUsedReason.OTHER_DECLINED
            }
        }
        // The peer reported no Wi-Fi bearers at all.
        if (peer.peerBearers == 0) return WifiNotUsedReason.OTHER_NO_WIFI
        // "call_ended", "switch_off" and a missing stoppedBecause all give null. Any other value
        // reads as DID_NOT_HOLD.
        return peer.stoppedBecause?.let {
            when (it) {
                "no_tuple" -> WifiNotUsedReason.NO_COMMON_WAY
                "call_ended" -> null
                "switch_off" -> null
                else -> WifiNotUsedReason.DID_NOT_HOLD
            }
        }
    }
}
