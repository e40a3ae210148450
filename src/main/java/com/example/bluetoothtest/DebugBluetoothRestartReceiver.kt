/*
 * Restarts the Bluetooth adapter from a broadcast in debug builds only. BluetoothRestart decides
 * whether a restart may begin, and tryBegin/end bracket each run so that overlapping broadcasts
 * are refused. goAsync keeps the broadcast alive until the worker thread finishes.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Debug-only receiver that restarts the Bluetooth adapter on a background
 * thread unless BluetoothRestart refuses or a restart is already running.
 */
class DebugBluetoothRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG) return

        // If busyProbe is unset this is null; if the probe throws, the reason becomes
        // probe_failed.
        val busyReason = runCatching { BluetoothRestart.busyProbe?.invoke() }
            .getOrElse { "probe_failed" }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val refusal = if (adapter == null) {
            "no_adapter"
        } else {
            BluetoothRestart.refusal(
                sdkInt = Build.VERSION.SDK_INT,
                busyReason = busyReason,
                running = BluetoothRestart.running,
            )
        }
        // tryBegin is attempted only when nothing refused, and if it fails the logged reason is
        // already_running.
        if (refusal != null || !BluetoothRestart.tryBegin()) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK bluetooth_restart: result=refused | reason=${refusal ?: "already_running"}",
            )
            return
        }

        val pending = goAsync()
        Thread({
            try {
                BluetoothRestart.run(context, requireNotNull(adapter))
            } finally {
                // In finally, so the running claim and the pending broadcast are released even
                // when run throws.
                BluetoothRestart.end()
                pending.finish()
            }
        }, "DebugBluetoothRestart").start()
    }
}
