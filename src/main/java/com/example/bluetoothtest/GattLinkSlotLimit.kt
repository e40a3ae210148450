package com.example.bluetoothtest

/**
 * Policy effect: the phone-wide LE link budget, [legacyCeiling] links with [parentReserve] of them
 * reserved for the upstream parent.
 */
data class GattLinkSlotLimit(val legacyCeiling: Int, val parentReserve: Int) : DevicePolicyEffect {
    /**
     * The Android 15 range is fixed text; only legacyCeiling and parentReserve vary.
     */
    override fun describe(): String =
        "phone-wide LE link budget: $legacyCeiling up to Android 14 (property 8..16 from Android 15), " +
            "$parentReserve reserved for the upstream parent"
}
