/*
 * Compile-time default on/off states for connectivity features; ConnectivityFeatures reads them as
 * defaultEnabled, so editing a constant here changes that feature's built-in default.
 */
package com.example.bluetoothtest

/** Built-in defaults for the connectivity group ([ConnectivityFeatures]). */
object ConnectivityFeatureDefaults {
    const val CLASSIC_WITHOUT_PAIRING = false
    const val IPHONE_DISCOVERY = true
    const val DUAL_LISTENING = false
    /**
     * BMH3 and BMH3_PSEUDONYMS both default on, so the pseudonym spec's dependency on bmh3 is met
     * out of the box.
     */
    const val BMH3 = true
    const val BMH3_PSEUDONYMS = true
    const val NATIVE_OPUS = false
    const val H264_CODEC = true
    const val HEVC_CODEC = true
    const val CODEC_POWER_AWARE = true
    const val LIBVPX_AUTOMATIC = true
    const val WIFI_CARRIER = false
    const val WIFI_DIRECT = false
    const val WIFI_WIDER_REACH = false
    const val COC_AUTO_GATT = false
    const val COC_AUTO_GATT_STREAMS = false
    const val SHARE_APP_NEARBY = false
    const val FIND_PCS = false
}
