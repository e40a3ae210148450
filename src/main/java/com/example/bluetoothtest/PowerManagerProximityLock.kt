package com.example.bluetoothtest

import android.content.Context
import android.os.PowerManager
import android.util.Log

/**
 * Production proximity lock backed by PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK.
 *
 * The factory returns null when the power service is missing or the lock level is unsupported;
 * acquire and release failures are caught.
 */
class PowerManagerProximityLock private constructor(
    private val wakeLock: PowerManager.WakeLock,
) : ProximityLock {
    /**
     * Reads the platform's state, so it is false after a caught acquire failure.
     */
    override val held: Boolean
        get() = wakeLock.isHeld

    override fun acquire() {
        try {
            // No timeout is given, so the screen-off lock stays held until release is called.
            wakeLock.acquire()
            Log.i("BluetoothVideo", "Call proximity screen-off lock: held")
        } catch (thrown: Throwable) {
            Log.w("BluetoothVideo", "Call proximity screen-off lock could not be held", thrown)
        }
    }

    override fun release() {
        try {
            wakeLock.release()
            Log.i("BluetoothVideo", "Call proximity screen-off lock: released")
        } catch (_: Throwable) {
            // Release failures are ignored.
        }
    }

    companion object {
        fun create(context: Context): ProximityLock? {
            val powerManager = context.getSystemService(PowerManager::class.java) ?: return null
            // Devices without a proximity sensor lack this level; callers get null and must run
            // without the lock.
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return null

            val wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "BluetoothTest:CallProximity",
            )
            // Not reference-counted: repeated acquire calls do not stack, and a single release
            // drops the lock however many times it was acquired.
            wakeLock.setReferenceCounted(false)
            return PowerManagerProximityLock(wakeLock)
        }
    }
}
