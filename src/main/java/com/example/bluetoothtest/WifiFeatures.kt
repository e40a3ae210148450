package com.example.bluetoothtest

/**
 * Ids, preference keys, test extras and runtime permissions of the three
 * Wi-Fi switches.
 */
object WifiFeatures {
    /**
     * The id and preference key constants hold the same strings but are separate; renaming one
     * leaves the other unchanged.
     */
    const val ID_CARRIER = "wifi_carrier"
    const val ID_DIRECT = "wifi_direct"

    const val ID_WIDER_REACH = "wifi_wider_reach"
    /**
     * Ordered carrier, wider reach, direct, which is not the declaration order; anything iterating
     * IDS sees this order.
     */
    val IDS = listOf(ID_CARRIER, ID_WIDER_REACH, ID_DIRECT)

    const val PREF_CARRIER = "wifi_carrier"
    const val PREF_DIRECT = "wifi_direct"

    const val PREF_WIDER_REACH = "wifi_wider_reach"

    /** How long to wait for a Wi-Fi Direct peer name. */
    const val DIRECT_NAME_WAIT_MS = 4_000L
    /**
     * The test extras carry a "test_" prefix, so they never equal the preference keys.
     */
    const val EXTRA_CARRIER = "test_wifi_carrier"
    const val EXTRA_DIRECT = "test_wifi_direct"

    const val EXTRA_WIDER_REACH = "test_wifi_wider_reach"

    /** The runtime permissions behind the Wi-Fi rows. */
    const val PERMISSION_NEARBY_WIFI: String = "android.permission.NEARBY_WIFI_DEVICES"

    const val PERMISSION_FINE: String = "android.permission.ACCESS_FINE_LOCATION"

    const val PERMISSION_COARSE: String = "android.permission.ACCESS_COARSE_LOCATION"
}

/** Whether any of the Wi-Fi switches is on. */
val WifiSwitches.any: Boolean get() = carrier || widerReach || direct
