package com.example.bluetoothtest

import android.Manifest

/**
 * The permission and location-switch checks for a Wi-Fi feature, written against the facts they
 * read: the OS level to reason from, whether a permission is granted, and whether location is on.
 * The required permissions all come from [WifiPermissionPlan].
 */
class WifiEnableFlow(
    private val sdkInt: Int,
    private val granted: (String) -> Boolean,
    private val locationOn: () -> Boolean,
) {
    /** The required permissions for [featureId] at [sdkInt] that have not been granted yet. */
    fun missing(featureId: String): List<String> =
        WifiPermissionPlan.required(featureId, sdkInt).filterNot(granted)

    /** True when [featureId] needs the location switch at [sdkInt] and location is off. */
    fun locationBlocks(featureId: String): Boolean =
        WifiPermissionPlan.needsLocationOn(featureId, sdkInt) && !locationOn()

    /**
     * True when fine location is the only missing permission while coarse location is among the
     * feature's permissions and already granted.
     */
    fun onlyApproximate(featureId: String): Boolean =
        missing(featureId).let { it == listOf(Manifest.permission.ACCESS_FINE_LOCATION) } &&
            Manifest.permission.ACCESS_COARSE_LOCATION in WifiPermissionPlan.permissions(featureId, sdkInt) &&
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The note a Wi-Fi row shows for [featureId] given its [on] state and whether wider reach is on,
     * or null when it needs none.
     */
    fun note(featureId: String, on: Boolean, widerReachOn: Boolean = false): WifiRowNote? = when {
        // Checked first, so a row that is off or an unknown feature id never shows a note,
        // whatever its permissions.
        !on || featureId !in WifiFeatures.IDS -> null
        // Location comes before permissions, so a row missing both shows NEEDS_LOCATION first.
        locationBlocks(featureId) -> WifiRowNote.NEEDS_LOCATION
        missing(featureId).isNotEmpty() -> WifiRowNote.NEEDS_PERMISSION
        // Wider reach is only asked for once location and every permission are satisfied.
        featureId == "wifi_carrier" && WifiRowPolicy.carrierNeedsWiderReach(sdkInt) && !widerReachOn ->
            WifiRowNote.NEEDS_WIDER_REACH
        else -> null
    }
}
