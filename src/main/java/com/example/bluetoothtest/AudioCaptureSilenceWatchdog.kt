/*
 * Holds two capture tuning numbers as a device policy effect, reporting them with fixed
 * thresholds.
 */
package com.example.bluetoothtest

/**
 * Start-retry and digital-silence settings for audio capture.
 */
internal data class AudioCaptureSilenceWatchdog(
    val startAttempts: Int,
    val silenceMs: Long,
) : DevicePolicyEffect {
    /**
     * The 8000 ms, 30000 ms and dead-object rebuild parts are fixed text, not fields.
     */
    override fun describe(): String =
        "retry AudioRecord start up to $startAttempts times; silence episode after " +
            "$silenceMs ms of digital silence (blank-capture notice only after " +
            "8000 ms with no signal since start " +
            "or a 30000 ms zero run); rebuild " +
            "on ERROR_DEAD_OBJECT"
}
