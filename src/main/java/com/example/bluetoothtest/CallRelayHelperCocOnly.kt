package com.example.bluetoothtest

/**
 * Device policy effect: call-relay helper duty uses LE CoC streams and never GATT.
 */
data object CallRelayHelperCocOnly : DevicePolicyEffect {
    /**
     * Returns fixed text only; this object carries no other settings.
     */
    override fun describe(): String =
        "call-relay helper duty over LE CoC only (never over GATT)"
}
