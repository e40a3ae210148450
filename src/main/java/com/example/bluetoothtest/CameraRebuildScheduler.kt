package com.example.bluetoothtest

/**
 * A delayed, cancellable action queue.
 */
interface CameraRebuildScheduler {
    fun postDelayed(delayMs: Long, action: Runnable)
    /**
     * Needs the same Runnable instance that was posted, so callers must keep a reference to it.
     */
    fun remove(action: Runnable)
}
