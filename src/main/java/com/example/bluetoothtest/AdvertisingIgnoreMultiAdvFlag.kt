package com.example.bluetoothtest

/** Advertising is never gated on isMultipleAdvertisementSupported(). */
data object AdvertisingIgnoreMultiAdvFlag : DevicePolicyEffect {
    /**
     * The text is fixed; this effect takes no parameters.
     */
    override fun describe(): String =
        "advertising is never gated on BluetoothAdapter.isMultipleAdvertisementSupported()"
}
