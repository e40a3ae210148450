/*
 * Bundles counts, limits and millisecond durations with defaults into one immutable value; only
 * maxRelays is checked, so maxRelays outside 1 to 4 throws IllegalArgumentException with message
 * "maxRelays".
 */
package com.example.bluetoothtest

/**
 * As a data class, copy(maxRelays = 5) reruns init and throws, while other fields accept any
 * value.
 */
data class ReachConfig(
    val maxRelays: Int = 2,
    val maxEntries: Int = 32,
    val maxRoutesPerTarget: Int = 3,
    val perRelayTargets: Int = 4,
    val newTargetsPerWindow: Int = 8,
    val intakeWindowMs: Long = 30_000,
    val minSightingGapMs: Long = 2_000,
    val pendingWindowMs: Long = 30_000,
    val maxPending: Int = 96,
    val staleMs: Long = 30_000,
    val maxAgeMs: Long = 62_000,
    val protectedAfterMs: Long = 20_000,
    val holdDownMs: Long = 10_000,
    val advertiseAfterMs: Long = 5_000,
    val failSkipMs: Long = 30_000,
    val noRouteSkipMs: Long = 300_000,
    val offerFreshMs: Long = 30_000,
    val maxOffers: Int = 64,
    val advertisedEntries: Int = 4
) { init { require(maxRelays in 1..4) { "maxRelays" } } }
