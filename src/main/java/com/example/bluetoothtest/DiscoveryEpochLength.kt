package com.example.bluetoothtest

internal object DiscoveryEpochLength {
    const val EXTRA = "test_rotid_epoch_s"
    const val MIN_SECONDS = 60
    const val MAX_SECONDS = 900

    /**
     * Sets the rotating-id epoch length when debug control is allowed and the
     * value is in range. A started node only accepts its current length.
     */
    internal fun set(seconds: Int, buildDebug: Boolean, debuggable: Boolean, started: Boolean): Boolean {
        if (!DebugContactControl.isAllowed(buildDebug, debuggable)) return false
        // Both bounds are inclusive: 60..900 seconds.
        if (seconds !in MIN_SECONDS..MAX_SECONDS) return false
        // A started node changes nothing. It reports true only when the requested length equals
        // the one in use.
        if (started) return seconds.toLong() == RotatingDiscoveryIds.epochSeconds
        RotatingDiscoveryIds.epochSeconds = seconds.toLong()
        return true
    }

    internal fun resetForTest() {
        // 900 s equals MAX_SECONDS.
        RotatingDiscoveryIds.epochSeconds = 900L
    }
}
