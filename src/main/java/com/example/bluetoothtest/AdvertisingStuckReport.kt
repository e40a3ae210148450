package com.example.bluetoothtest

/**
 * Device-policy effect: report "no free advertising slots" while none are
 * ours, with restarting Bluetooth as the remedy.
 */
data object AdvertisingStuckReport : DevicePolicyEffect {

    /**
     * Fixed text with no state behind it.
     */
    override fun describe(): String =
        "report 'no free advertising slots although none are ours' with the Bluetooth restart remedy"
}
