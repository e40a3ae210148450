/*
 * Immutable value holder whose defaults are -1 for both epochs, generation 1 and epochSeconds 900.
 */
package com.example.bluetoothtest

internal data class EpochClockState(
    val lastEpoch: Long = -1L,
    val tickWallEpoch: Long = -1L,
    val tickElapsedMs: Long = 0L,
    val bootId: String = "",
    val generation: Long = 1L,
    val epochSeconds: Long = 900L,
)
