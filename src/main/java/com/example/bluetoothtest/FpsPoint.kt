package com.example.bluetoothtest

/** A (width, height, fps) point and the source it came from. */
data class FpsPoint(
    val width: Int,
    val height: Int,
    val fps: Double,
    val source: String,
)
