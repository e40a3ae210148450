package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log

/**
 * Watches the phone's Doze and power-save state while the main screen runs, so the home screen can
 * say when calls may be delayed. Each change is logged once as a `doze_state` line.
 */
object DozeWatchdog {
    @Volatile
    private var latest: DozeSnapshot? = null
    private var receiver: BroadcastReceiver? = null

    /** Samples the state now and then on every Doze, low-power-standby and power-save change. */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        sample(app, "start")
        if (receiver != null) return
        val watcher = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                sample(context, intent.action?.substringAfterLast('.') ?: "change")
            }
        }
        val filter = IntentFilter().apply {
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            if (Build.VERSION.SDK_INT >= 33) {
                addAction(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED)
                addAction(PowerManager.ACTION_LOW_POWER_STANDBY_ENABLED_CHANGED)
            }
        }
        // A failed registration leaves the banner on the last sample rather than failing the screen.
        receiver = runCatching {
            app.registerReceiver(watcher, filter, Context.RECEIVER_NOT_EXPORTED)
            watcher
        }.getOrNull()
    }

    @Synchronized
    fun stop(context: Context) {
        receiver?.let { runCatching { context.applicationContext.unregisterReceiver(it) } }
        receiver = null
    }

    /** The line to show for the last sampled state, or null while the phone is awake. */
    fun message(): String? = latest?.let(DozePolicy::message)

    private fun sample(context: Context, trigger: String) {
        val power = context.getSystemService(PowerManager::class.java) ?: return
        val next = DozeSnapshot(
            deviceIdle = power.isDeviceIdleMode,
            lightIdle = if (Build.VERSION.SDK_INT >= 33) power.isDeviceLightIdleMode else null,
            lowPowerStandby = if (Build.VERSION.SDK_INT >= 33) power.isLowPowerStandbyEnabled else null,
            powerSave = power.isPowerSaveMode,
            lowPowerStandbyExempt = if (Build.VERSION.SDK_INT >= 34) power.isExemptFromLowPowerStandby else null,
        )
        val changed = DozePolicy.changed(latest, next)
        latest = next
        if (changed) runCatching { Log.i("BluetoothVideo", DozePolicy.line(next, trigger)) }
    }
}
