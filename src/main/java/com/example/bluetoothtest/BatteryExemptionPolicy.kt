package com.example.bluetoothtest

/**
 * Decides whether to offer the battery-optimization exemption: once at onboarding, always from
 * Settings, and for the always-on role at most once per [ROLE_REOFFER_MS].
 */
object BatteryExemptionPolicy {

    /** Minimum time between re-offers for the always-on role (one day). */
    const val ROLE_REOFFER_MS: Long = 24L * 60L * 60L * 1000L

    fun shouldOffer(
        trigger: BatteryOfferTrigger,
        exempt: Boolean,
        record: BatteryOfferRecord,
        nowMs: Long,
    ): Boolean {
        // An exempt app is never offered, whatever the trigger.
        if (exempt) return false
        return when (trigger) {
            BatteryOfferTrigger.ONBOARDING -> record.offers == 0
            BatteryOfferTrigger.SETTINGS -> true
            // Example: a last offer at 1,000 ms allows a re-offer from 86,401,000 ms.
            BatteryOfferTrigger.ALWAYS_ON_ROLE ->
                record.offers == 0 || nowMs - record.lastOfferMs >= ROLE_REOFFER_MS
        }
    }

    /**
     * Every trigger counts, so one Settings offer ends onboarding offers.
     */
    fun afterOffer(record: BatteryOfferRecord, nowMs: Long): BatteryOfferRecord =
        BatteryOfferRecord(offers = record.offers + 1, lastOfferMs = nowMs)
}
