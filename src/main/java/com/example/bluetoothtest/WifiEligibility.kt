package com.example.bluetoothtest

/**
 * Pure eligibility: a [WifiFacts] snapshot → aware discovery/ICM + direct support.
 * This lets every platform/Wi-Fi policy rule be tested on the JVM.
 */
object WifiEligibility {

    // Decline reasons with their wire codes.
    enum class DeclineReason(val wire: Int) {
        /**
         * The wire number, not the declaration order, identifies each reason, so entries may be
         * reordered but the numbers must not change.
         */
        NOT_ELIGIBLE(1),
        BUSY(2),
        WIFI_UNAVAILABLE(3),
        LIMIT_OR_COOLDOWN(4),
        BATTERY_OR_THERMAL(5),
        SETUP_FAILED(6),
        NOT_5GHZ(7),
    }

    data class Decision(
        val aware: Boolean,
        val awareIcm: Boolean,
        val directGo: Boolean,
        val directClient: Boolean,
        val acceptsUnverifiedBand: Boolean,
        val reason: DeclineReason?,
    )

    fun decide(f: WifiFacts): Decision {
        val awareReason = awareFailure(f)
        val awareOk = awareReason == null
        val direct = directAllowed(f)
        /**
         * Direct is decided apart from aware, so a decline reason can be set while directGo is
         * true; ICM also needs aware to pass.
         */
        return Decision(
            aware = awareOk,
            awareIcm = awareOk && f.awareIcmSupported && f.debugIcm,
            directGo = direct,
            directClient = direct,
            acceptsUnverifiedBand = f.switches.widerReach,
            reason = awareReason,
        )
    }

    private fun awareFailure(f: WifiFacts): DeclineReason? {
        if (!f.switches.carrier) return DeclineReason.NOT_ELIGIBLE
        // Below API 30 aware is never eligible, whatever the other facts say.
        if (f.api < 30) return DeclineReason.NOT_ELIGIBLE
        // API 33+ needs the nearby permission; below that aware needs wider reach, fine
        // location permission and location turned on.
        if (f.api >= 33) {
            if (!f.permissionNearby) return DeclineReason.NOT_ELIGIBLE
        } else if (!f.switches.widerReach || !f.permissionFineLocation || !f.locationEnabled) {
            return DeclineReason.NOT_ELIGIBLE
        }
        if (!f.featureAware) return DeclineReason.NOT_ELIGIBLE
        if (!f.awareAvailable || !f.wifiEnabled) return DeclineReason.WIFI_UNAVAILABLE

        // On API 31+ without wider reach, another aware client (or an unknown one) makes us busy
        // unless attach sharing is allowed for debugging.
        if (!f.switches.widerReach && f.api >= 31 && !f.debugShareAttach &&
            f.otherAwareClientAttached != false
        ) return DeclineReason.BUSY

        // A known STA frequency below 5 GHz declines, unless the debug override is on or aware is
        // alone on the 2.4 GHz radio with no other Bluetooth media. A null frequency means the band
        // is not verified and does not decline.
        val sta = f.staFrequencyMhz
        val aloneOnRadio = f.aware24GhzAlone && !f.otherBluetoothMedia
        // For example, 2437 MHz declines and 5180 MHz passes; 4900 itself is not below the limit
        // and passes.
        if (!f.debugAllow24Ghz && !aloneOnRadio && sta != null && sta < 4900) {
            return DeclineReason.NOT_5GHZ
        }
        if (f.familyPolicyAwareOff) return DeclineReason.NOT_ELIGIBLE
        if (batteryOrThermalBlocks(f)) return DeclineReason.BATTERY_OR_THERMAL
        // A hotspot or a Wi-Fi Direct group already owns the radio.
        if (f.hotspotActive) return DeclineReason.BUSY
        if (f.directGroupActive) return DeclineReason.BUSY
        // The pause ends exactly at localFaultPauseUntilMs; when nowMs equals it, the check
        // passes.
        if (f.nowMs < f.localFaultPauseUntilMs) return DeclineReason.LIMIT_OR_COOLDOWN
        // Zero or a negative count is busy; this check runs last, so any earlier reason takes
        // precedence.
        if (f.freeNdp <= 0) return DeclineReason.BUSY
        return null
    }

    /**
     * Battery saver blocks at any level. Low battery blocks only while not charging: 14% blocks,
     * 15% does not. Thermal status 3 and above blocks.
     */
    private fun batteryOrThermalBlocks(f: WifiFacts) =
        f.batterySaver || (f.batteryPercent < 15 && !f.charging) || f.thermalStatus >= 3

    private fun directAllowed(f: WifiFacts): Boolean {
        // Direct needs API 29, one below the aware minimum, so API 29 can get direct without
        // aware.
        if (!f.switches.direct || !f.featureDirect || !f.wifiEnabled || f.api < 29) return false
        val perm = if (f.api >= 33) f.permissionNearby
        else (f.permissionFineLocation && f.locationEnabled)
        if (!perm) return false
        if (f.familyPolicyDirectOff) return false
        // No direct setup while a hotspot, our own aware attach or a direct group holds the radio.
        if (f.hotspotActive || f.awareAttachHeldByThisApp || f.directGroupActive) return false
        if (batteryOrThermalBlocks(f)) return false
        if (f.nowMs < f.localFaultPauseUntilMs) return false
        return true
    }
}
