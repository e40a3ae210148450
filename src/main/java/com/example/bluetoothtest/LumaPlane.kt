package com.example.bluetoothtest

/** A single luma plane of a decoded frame. */
fun interface LumaPlane {
    /**
     * Returns the luma sample at column x and row y.
     */
    fun luma(x: Int, y: Int): Int
}
