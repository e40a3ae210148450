package com.example.bluetoothtest

/**
 * Policy effect: the Wi-Fi Aware carrier is not offered.
 */
data object WifiAwareOff : DevicePolicyEffect {
    /**
     * A data object, so every use shares one instance and equality.
     */
    override fun describe(): String = "Wi-Fi Aware carrier is not offered on this phone family"
}
