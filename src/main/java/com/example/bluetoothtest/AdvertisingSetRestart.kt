package com.example.bluetoothtest

/**
 * Device-policy effect: restart an advertising set that stopped without
 * being asked, with back-off.
 */
data object AdvertisingSetRestart : DevicePolicyEffect {

    /**
     * Fixed text with no state behind it.
     */
    override fun describe(): String =
        "restart an advertising set that stopped without being asked, with back-off"
}
