package com.example.bluetoothtest

/** Policy effect limiting the number of Wi-Fi Aware data paths. */
data class WifiAwareMaxNdp(val max: Int) : DevicePolicyEffect {
    /**
     * The max value is not checked; zero or negative is described as given.
     */
    override fun describe(): String = "at most $max Wi-Fi Aware data path(s)"
}
