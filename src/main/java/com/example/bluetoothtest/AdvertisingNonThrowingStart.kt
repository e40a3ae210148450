package com.example.bluetoothtest

/** Advertising-set starts report a failure status instead of throwing. */
data object AdvertisingNonThrowingStart : DevicePolicyEffect {
    /**
     * The text is fixed; this effect takes no parameters.
     */
    override fun describe(): String =
        "advertising-set starts report a failure status instead of throwing"
}
