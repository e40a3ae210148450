package com.example.bluetoothtest

/** A rectangle of samples in one image plane: origin ([left], [top]) and size, in samples. */
data class PlaneRegion(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
