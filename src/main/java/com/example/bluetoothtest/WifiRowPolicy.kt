/*
 * Filters feature specs to the Wi-Fi rows visible at an SDK level, plus two small yes/no rules.
 */
package com.example.bluetoothtest

object WifiRowPolicy {
    fun rows(
        all: List<FeatureSpec>,
        sdkInt: Int,
    ): List<FeatureSpec> = all.filter { it.id in WifiFeatures.IDS && WifiPermissionPlan.rowShown(it.id, sdkInt) }

    fun directDescriptionUsesName(name: String?): Boolean = !name.isNullOrBlank()

    /**
     * Inclusive range, so only SDK 30, 31 and 32.
     */
    fun carrierNeedsWiderReach(sdkInt: Int): Boolean = sdkInt in 30..32
}
