package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Monotonic milliseconds: SystemClock.elapsedRealtime() on Android, and
 * System.nanoTime() where SystemClock cannot be called. The source is chosen
 * once.
 */
object MonotonicClock {
    /**
     * The probe call throws where SystemClock cannot run, which selects the nanoTime fallback for
     * the life of the object.
     */
    private val source: () -> Long = try {
        SystemClock.elapsedRealtime() // resolved once
        ({ SystemClock.elapsedRealtime() })
    } catch (e: Throwable) {
        ({ System.nanoTime() / 1_000_000 }) // fallback when SystemClock is unavailable
    }

    fun elapsedMs(): Long = source()
}
