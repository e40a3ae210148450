/*
 * Holds the spec for the screen-based call reachability flag and a volatile runtime switch that
 * starts on.
 */
package com.example.bluetoothtest

/**
 * Feature flag: screen-state-based call reachability.
 */
internal object CallReachabilityFeature {
    val spec = FeatureSpec(
        "call_reachability",
        "reachable_for_calls",
        true,
        EXTRA,
        group = "calls"
    )

    @Volatile var enabled: Boolean = true

    const val EXTRA = "test_always_reachable"
}
