package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The debug Bluetooth restart: turns the adapter off and on again. Apps may toggle the adapter
 * only up to API [LAST_APP_TOGGLE_SDK]; a restart is also refused while a link is busy or another
 * restart runs. [tryBegin] and [end] bracket one run.
 */
object BluetoothRestart {
    /** Last SDK on which an app may turn the adapter off and on (API 33 refuses it). */
    const val LAST_APP_TOGGLE_SDK = 32
    private const val STATE_WAIT_MS = 10_000L
    private const val POLL_MS = 100L

    /** Names what keeps Bluetooth busy (a call, a stream), or returns null when it is idle. */
    @Volatile
    var busyProbe: (() -> String?)? = null

    private val runningFlag = AtomicBoolean(false)

    /** A restart is under way. */
    val running: Boolean get() = runningFlag.get()

    /** Why a restart is refused, or null when it may run. */
    fun refusal(sdkInt: Int, busyReason: String?, running: Boolean): String? = when {
        sdkInt > LAST_APP_TOGGLE_SDK -> "sdk_$sdkInt"
        running -> "already_running"
        busyReason != null -> "busy_$busyReason"
        else -> null
    }

    /** Claims the single restart slot; false when a restart already holds it. */
    fun tryBegin(): Boolean = runningFlag.compareAndSet(false, true)

    /** Releases the slot claimed by [tryBegin]. */
    fun end() = runningFlag.set(false)

    /**
     * Turns [adapter] off, waits for it to report off, turns it on and waits for on; blocks for up
     * to twice [STATE_WAIT_MS]. Logs one `bluetooth_restart` line with the outcome.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION", "UNUSED_PARAMETER")
    fun run(context: Context, adapter: BluetoothAdapter) {
        val started = SystemClock.elapsedRealtime()
        val result = try {
            when {
                adapter.isEnabled && !adapter.disable() -> "disable_refused"
                !awaitState(adapter, BluetoothAdapter.STATE_OFF) -> "off_timeout"
                !adapter.enable() -> "enable_refused"
                !awaitState(adapter, BluetoothAdapter.STATE_ON) -> "on_timeout"
                else -> "ok"
            }
        } catch (e: SecurityException) {
            "no_permission"
        }
        Log.i(
            "BluetoothVideo",
            "BENCHMARK bluetooth_restart: result=$result | waitedMs=${SystemClock.elapsedRealtime() - started}",
        )
    }

    private fun awaitState(adapter: BluetoothAdapter, state: Int): Boolean {
        val deadline = SystemClock.elapsedRealtime() + STATE_WAIT_MS
        while (adapter.state != state) {
            if (SystemClock.elapsedRealtime() >= deadline) return false
            Thread.sleep(POLL_MS)
        }
        return true
    }
}
