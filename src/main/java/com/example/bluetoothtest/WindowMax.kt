/*
 * Tracks the largest sample since the last take, which returns it and resets it to zero, so
 * non-positive samples read as 0.
 */
package com.example.bluetoothtest

internal class WindowMax {
    private var value = 0L

    @Synchronized
    fun record(sample: Long) {
        if (sample > value) value = sample
    }

    @Synchronized
    fun take(): Long {
        val peak = value
        value = 0L
        return peak
    }
}
