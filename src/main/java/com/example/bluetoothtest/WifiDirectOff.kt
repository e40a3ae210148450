package com.example.bluetoothtest

/**
 * Policy effect: the Wi-Fi Direct carrier is not offered.
 */
data object WifiDirectOff : DevicePolicyEffect {
    override fun describe(): String = "Wi-Fi Direct carrier is not offered on this phone family"
}
