package com.example.bluetoothtest

/**
 * One starvation verdict: the [level], the normalised bits per pixel per frame [eq] the rate
 * gives, the [acceptable] value for the codec, and the [minimumKbps] that reaches it.
 */
data class StarvationCheck(
    val level: StarvationLevel,
    val eq: Double,
    val acceptable: Double,
    val minimumKbps: Int,
)
