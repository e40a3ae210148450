package com.example.bluetoothtest

/**
 * Catches a refused foreground-service start and falls back to the connectedDevice type.
 */
data object ForegroundServiceStartFallback : DevicePolicyEffect {
    /**
     * Returns text only; this object holds no state.
     */
    override fun describe() =
        "catch a refused foreground-service start; fall back to the connectedDevice type and report it"
}
