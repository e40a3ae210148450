/*
 * Keeps a correction factor that scales a requested bitrate, adjusting it from measured per-window
 * rates. Callers report each window through onWindow and call onRequestChanged when the request
 * changes. encoderTargetBps multiplies the request by the current factor. All three methods
 * synchronize on the instance, so windows, settlingWindows and factor change together.
 */
package com.example.bluetoothtest

import kotlin.math.abs

/**
 * Scales the encoder target so that the measured rate, averaged over recent
 * windows, tracks the requested rate.
 */
class EncoderRateTrim(private val minimumFactor: Double = MINIMUM_FACTOR) {
    private val windows = ArrayDeque<Double>()
    private var settlingWindows = 0

    var factor = 1.0
        private set

    @Synchronized
    fun onRequestChanged() {
        windows.clear()
        settlingWindows = SETTLING_WINDOWS
    }

    @Synchronized
    fun onWindow(requestedBps: Int, measuredBps: Double): Int? {
        if (requestedBps <= 0 || measuredBps <= 0.0) return null
        // After a reset, the next SETTLING_WINDOWS windows are dropped without being averaged.
        if (settlingWindows > 0) {
            settlingWindows--
            return null
        }
        windows.addLast(measuredBps)
        while (windows.size > HORIZON_WINDOWS) windows.removeFirst()
        if (windows.size < MIN_WINDOWS) return null
        // For example, a request of 1,000,000 with windows averaging 1,250,000 gives a ratio of
        // 1.25, above 1.1, so a factor of 1.0 becomes 0.8 and the target becomes 800,000.
        val ratio = windows.average() / requestedBps
        val next = when {
            ratio > OVER_RATIO -> (factor / ratio).coerceAtLeast(minimumFactor)
            // The factor only rises while it is below 1.0 and is capped there, so it never exceeds
            // 1.0.
            ratio < UNDER_RATIO && factor < 1.0 -> (factor / ratio).coerceAtMost(1.0)
            else -> factor
        }
        if (abs(next - factor) < CHANGE_EPSILON) return null
        factor = next
        // A factor change clears the history and starts settling, so the next adjustment uses only
        // windows measured at the new target.
        onRequestChanged()
        return encoderTargetBps(requestedBps)
    }

    @Synchronized
    fun encoderTargetBps(requestedBps: Int): Int =
        (requestedBps * factor).toInt().coerceAtLeast(1)

    companion object {
        const val MINIMUM_FACTOR = 0.5
        const val HORIZON_WINDOWS = 4
        const val MIN_WINDOWS = 3
        const val OVER_RATIO = 1.1
        const val UNDER_RATIO = 0.9
        private const val CHANGE_EPSILON = 0.02
        const val SETTLING_WINDOWS = 1
    }
}
