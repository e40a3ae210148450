package com.example.bluetoothtest

/** Wake-lock handle as seen by the wake-lock decisions. */
interface WakeLockHandle {
    val isHeld: Boolean

    /**
     * Each acquire carries its own timeout in milliseconds.
     */
    fun acquire(timeoutMs: Long)

    fun release()
}
