package com.example.bluetoothtest

import java.util.Locale
import kotlin.math.round

/**
 * Camera-call FPS adaptation: follows the effective fps down when the sensor frame interval
 * stretches past the requested rate, and back up when the exposure recovers.
 * Hysteresis: two consecutive windows past a threshold before changing either way.
 */
class CallFpsFollow(private val requestedFps: Int) {
    private var fastWindows = 0
    private var slowWindows = 0
    var effectiveFps = requestedFps
        private set
    val following: Boolean get() = effectiveFps < requestedFps

    /**
     * One adaptation window. Returns true when the effective fps changed (caller forces one more
     * rate sync). Slow signal: the sensor frame interval asked for, at a 20% stretch over the
     * requested rate's interval. Fast signal (only while following): exposure under 80% of the
     * requested interval — the full rate may now fit.
     */
    fun onWindow(sensorFrameMs: Double?, exposureMs: Double?): Boolean {
        // Guards the division below. A non-positive rate never adapts.
        if (requestedFps <= 0) return false
        val requestedMs = 1_000.0 / requestedFps
        // While following, only exposure is consulted, so there is no further step down until a
        // recovery.
        if (!following) {
            // An unknown frame interval neither counts nor resets the slow streak.
            if (sensorFrameMs == null || sensorFrameMs <= 0) return false
            // At 30 fps the interval is 33.3 ms, so only frames longer than 40 ms count as slow.
            if (sensorFrameMs > requestedMs * STRETCH) {
                slowWindows++
                if (slowWindows >= WINDOWS) {
                    slowWindows = 0
                    // Nearest whole fps, kept within [1, requestedFps].
                    val new = round(1_000.0 / sensorFrameMs).toInt().coerceIn(1, requestedFps)
                    // Rounding can land back on the requested rate. At 2 fps, a 601 ms frame
                    // rounds to 2, so nothing changes.
                    if (new < requestedFps) {
                        effectiveFps = new
                        return true
                    }
                }
            } else {
                // Any normal window breaks the streak, so the two slow windows must be
                // consecutive.
                slowWindows = 0
            }
            return false
        }
        if (exposureMs == null || exposureMs <= 0) return false
        // At 30 fps, recovery needs exposure under 26.7 ms.
        if (exposureMs < requestedMs * RECOVER_EXPOSURE) {
            fastWindows++
            if (fastWindows >= WINDOWS) {
                fastWindows = 0
                // Recovery jumps straight back to the requested rate, not step by step.
                effectiveFps = requestedFps
                return true
            }
        } else {
            fastWindows = 0
        }
        return false
    }

    /** Status line for call_status metadata and diagnostics. */
    fun line(sensorFrameMs: Double?, exposureMs: Double?): String {
        // Locale.US keeps a '.' decimal separator whatever the device locale.
        val frame = sensorFrameMs?.let { "%.1f".format(Locale.US, it) } ?: "unknown"
        val exposure = exposureMs?.let { "%.1f".format(Locale.US, it) } ?: "unknown"
        return "call_fps_follow: requested=$requestedFps | effective=$effectiveFps | sensorFrameMs=$frame | exposureMs=$exposure"
    }

    companion object {
        const val STRETCH = 1.2
        const val RECOVER_EXPOSURE = 0.8
        const val WINDOWS = 2
    }
}
