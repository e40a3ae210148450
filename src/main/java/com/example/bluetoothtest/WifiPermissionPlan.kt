package com.example.bluetoothtest

import android.Manifest
import android.os.Build

/**
 * The runtime-permission plan for the Wi-Fi carriers, as a pure function of
 * the feature and the SDK level.
 */
object WifiPermissionPlan {

    /**
     * Branch order matters: feature rows come first, and every other id falls through to the SDK
     * ladder, newest level first.
     */
    fun permissions(featureId: String, sdkInt: Int): List<String> = when {
        featureId == "wifi_carrier" ->
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                // For example, wifi_carrier at SDK 33 asks for nearby Wi-Fi devices, and at SDK 31
                // asks for nothing.
                listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                emptyList()
            }

        // The wider-reach row is hidden below Android 11, so nothing is asked for there.
        featureId == "wifi_wider_reach" && sdkInt < Build.VERSION_CODES.R -> emptyList()

        // From Android 13, the nearby-devices permission takes the place of location.
        sdkInt >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        // On Android 12 both fine and coarse location are asked for, since the user may grant only
        // coarse; required() keeps only fine. Below 12, only fine is asked for.
        sdkInt >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The permissions that must be granted; coarse location is not among them. */
    fun required(featureId: String, sdkInt: Int): List<String> =
        permissions(featureId, sdkInt).filter { it != Manifest.permission.ACCESS_COARSE_LOCATION }

    /** Whether the feature also needs the device Location setting on at this SDK level. */
    fun needsLocationOn(featureId: String, sdkInt: Int): Boolean = when (featureId) {
        "wifi_wider_reach" -> sdkInt in Build.VERSION_CODES.R until Build.VERSION_CODES.TIRAMISU
        "wifi_direct" -> sdkInt in Build.VERSION_CODES.Q until Build.VERSION_CODES.TIRAMISU
        else -> false
    }

    /** The wider-reach row is shown only from Android 11 on. */
    fun rowShown(featureId: String, sdkInt: Int): Boolean =
        featureId != "wifi_wider_reach" || sdkInt >= Build.VERSION_CODES.R
}
