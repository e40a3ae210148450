package com.example.bluetoothtest

/** Enables the `BENCHMARK memory_tier:` line. Detection and sizing happen regardless of this effect. */
data object MemoryTierLogging : DevicePolicyEffect {
    /**
     * Matched by type in tierLoggingActive, so this effect carries no state.
     */
    override fun describe(): String = "log the MemTotal tier and the Android 17 Memory Limiter cap the tier implies"
}
