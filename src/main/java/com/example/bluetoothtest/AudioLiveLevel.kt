package com.example.bluetoothtest

import kotlin.math.sqrt

/** The level meter's reading of one PCM frame. */
object AudioLiveLevel {
    /** RMS of 16-bit little-endian PCM, scaled so full scale is 1.0; 0 for an empty frame. */
    fun rms(frame: ByteArray): Float {
        val samples = frame.size / 2
        if (samples == 0) return 0f
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (frame[2 * i].toInt() and 0xff) or (frame[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        return (sqrt(sum / samples) / 32768.0).toFloat()
    }
}
