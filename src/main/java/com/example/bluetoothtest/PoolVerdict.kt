package com.example.bluetoothtest

/**
 * Whether a failure is phone-wide GATT resource exhaustion, and which pool.
 */
enum class PoolVerdict(val label: String) {
    /**
     * PoolExhaustionPolicy treats a NONE classification as not a pool failure.
     */
    NONE("none"),
    REGISTRATION_EXHAUSTED("GATT registration pool exhausted (32 apps phone-wide, 257)"),
    CLIENT_POOL_EXHAUSTED("GATT client pool exhausted (22 connections phone-wide, 128)")
}
