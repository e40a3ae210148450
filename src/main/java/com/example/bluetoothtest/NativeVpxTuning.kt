/*
 * Holds VP8 encoder settings; construction throws IllegalArgumentException if any knob leaves its
 * range.
 */
package com.example.bluetoothtest

/**
 * Lower-level libvpx VP8 tuning knobs.
 */
data class NativeVpxTuning(
    val errorResilient: Boolean = true,
    val aqMode: Int = 3,
    val maxQuantizer: Int = 63,
    val rateBufferMs: Int = 1000,
) {
    init {
        require(aqMode in 0..3)
        require(maxQuantizer in 20..63)
        require(rateBufferMs in 100..6000)
    }

    companion object {
        /**
         * Uses every default, which passes the range checks.
         */
        val DEFAULT = NativeVpxTuning()
    }
}
