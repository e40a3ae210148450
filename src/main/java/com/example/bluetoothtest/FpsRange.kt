package com.example.bluetoothtest

/** A camera auto-exposure frame-rate range, [lower] to [upper] frames per second. */
data class FpsRange(
    val lower: Int,
    val upper: Int,
)
