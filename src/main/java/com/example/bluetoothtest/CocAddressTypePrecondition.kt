package com.example.bluetoothtest

/**
 * Marker effect that CocAddressPrecondition searches for; it only supplies a description.
 */
data object CocAddressTypePrecondition : DevicePolicyEffect {
    override fun describe(): String =
        "assert (log only) that a GATT connect preceded the CoC connect (Android 10 address type)"
}
