package com.example.bluetoothtest

/** Decoder-stall watchdog thresholds. */
object DecoderWatchdogLimits {
    const val CHECK_INTERVAL_MS = 500L
    const val CONFIGURE_HANG_MS = 5000L
    const val CONFIGURE_SLOW_MS = 800L
    /**
     * At 30 fps this is about two seconds of rendering.
     */
    const val HEALTHY_FRAMES = 60
    /**
     * Default starvationMs for the detector; at least one full starvation window must pass before
     * NO_INPUT_BUFFER is reported.
     */
    const val INPUT_STARVATION_MS = 5000L
    const val MAX_STALL_LOG_LINES = 5
    const val RELEASE_TIMEOUT_MS = 5000L
    const val STALL_MIN_INPUTS = 8
    const val STALL_MIN_MS = 1500L

    /** Unanswered-input floor: two frames per nominal fps, at least 8. */
    fun stallInputs(fps: Int): Int = maxOf(STALL_MIN_INPUTS, fps.coerceAtLeast(1) * 2)
}
