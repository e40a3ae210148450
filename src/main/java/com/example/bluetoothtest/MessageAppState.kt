/*
 * Builds a text summary of process importance and power state, and wraps each platform query so
 * that a failure yields null instead of an exception.
 */
package com.example.bluetoothtest

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

object MessageAppState {
    fun describe(context: Context): String {
        val memoryInfo = ActivityManager.RunningAppProcessInfo()
        // If this call fails, importance keeps the value of a freshly constructed
        // RunningAppProcessInfo.
        runCatching { ActivityManager.getMyMemoryState(memoryInfo) }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

        return MessageAppStateFormat.format(
            importance = memoryInfo.importance,
            interactive = runCatching { powerManager?.isInteractive }.getOrNull(),
            deviceIdle = runCatching { powerManager?.isDeviceIdleMode }.getOrNull(),
            powerSave = runCatching { powerManager?.isPowerSaveMode }.getOrNull()
        )
    }
}
