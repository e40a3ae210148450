package com.example.bluetoothtest

/** Decides when a started service that ends must also stop the scans registered in this process. */
internal object ServiceCleanup {
    /** Why a started service ends. */
    enum class Reason { SERVICE_DESTROYED, TASK_REMOVED }

    /** The stop action; defaults to [ScanRegistry.stopAll] and can be replaced. */
    @Volatile var scanStopAll: () -> Unit = { ScanRegistry.stopAll() }

    /**
     * Only when [enabled]: always when the task was removed, and on service destroy only while the
     * app is not visible.
     */
    fun shouldStopScans(enabled: Boolean, reason: Reason, appVisible: Boolean): Boolean = when {
        !enabled -> false
        // Task removal stops scans even while the app is visible.
        reason == Reason.TASK_REMOVED -> true
        else -> !appVisible
    }

    /** Stops the scans when [shouldStopScans] holds and returns whether it did; a failing stop is ignored. */
    fun stopScans(enabled: Boolean, reason: Reason, appVisible: Boolean): Boolean {
        if (!shouldStopScans(enabled, reason, appVisible)) return false
        // A thrown stop is swallowed, so true means a stop was attempted, not that it succeeded.
        runCatching { scanStopAll() }
        return true
    }
}
