package com.example.bluetoothtest

/**
 * Classifies the performance windows of one call and reports a verdict once
 * the encoder has fallen short for enough consecutive windows.
 */
class SoftwareShortfallWindows {
    var last: Window? = null
        private set
    var recorded: Boolean = false
        private set
    var seen: Int = 0
        private set
    var shortRun: Int = 0
        private set

    /**
     * Feed one window. Returns a verdict ONLY on the window that completes
     * three consecutive SHORT windows; null otherwise.
     */
    fun onWindow(
        outputFps: Double,
        targetFps: Int,
        sourceFrameMs: Double?,
        encodeP95Ms: Double?,
        inputDrops: Long,
    ): SoftwareShortfallVerdict? {
        // Counts every window, DONE ones included, so only the first window of a call is warmup.
        seen++
        val intervalMs = 1000.0 / targetFps.coerceAtLeast(1)
        val window = when {
            recorded -> Window.DONE
            seen <= 1 -> Window.WARMUP
            // On rate means at least 80% of target: a 30 fps target needs 24 fps.
            outputFps >= targetFps * 0.8 -> Window.ON_RATE
            // At 30 fps the interval is 33.3 ms, so source frames slower than 36.7 ms blame the
            // source.
            sourceFrameMs != null && sourceFrameMs > 1.1 * intervalMs -> Window.SOURCE_LIMITED
            (encodeP95Ms != null && encodeP95Ms > intervalMs) || inputDrops > 0L -> Window.SHORT
            else -> Window.NOT_ENCODER_LIMITED
        }
        last = window
        shortRun = when (window) {
            Window.SHORT -> shortRun + 1
            // Once recorded, the run is frozen. recorded never resets, so one instance yields at
            // most one verdict.
            Window.DONE -> shortRun
            else -> 0
        }
        if (window == Window.SHORT && shortRun >= 3) {
            recorded = true
            return SoftwareShortfallVerdict(shortRun, outputFps, targetFps, encodeP95Ms, sourceFrameMs, inputDrops)
        }
        return null
    }

    enum class Window {
        WARMUP,
        ON_RATE,
        SOURCE_LIMITED,
        NOT_ENCODER_LIMITED,
        SHORT,
        DONE,
    }
}
