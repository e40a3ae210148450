package com.example.bluetoothtest

/**
 * A re-registration replaces only the GATT server and keeps the running advertising set, so the
 * address stays the same; a rotating-ID epoch change always stops the set.
 */
data object GattServerReregisterKeepsAddress : DevicePolicyEffect {
    /**
     * Stopping the advertising set is left to the rotating-ID epoch change and, after a subscribe,
     * the first data write.
     */
    override fun describe(): String =
        "a re-registration replaces only the GATT server and keeps the running advertising set (same " +
            "address); after a subscribe the set stays on until the first data write; a rotating-ID " +
            "epoch change always stops it"
}
