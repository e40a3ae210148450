package com.example.bluetoothtest

import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * The process-wide scan runtime: the health watch over the running scans, their proactive
 * renewal through [ScanRegistry], and the facts the scan log lines report.
 */
object ScanRuntime {
    /** Silence watch of the running scans; fed by [onScanStart] and [onScanResult]. */
    val health = ScanHealth()

    /** Stops and restarts the renewable scans of [ScanRegistry.shared] within the scan-start budget. */
    val renewal = ScanRenewal(
        registry = ScanRegistry.shared,
        gate = ScanStartGate.shared,
        budget = { runCatching { BluetoothTransportPolicy.scanBudget() }.getOrNull() },
        timer = HandlerScanTimer(),
        // The registry's clock, so scan ages and renewal times compare.
        clock = SystemClock::elapsedRealtime,
        sdk = Build.VERSION.SDK_INT,
        log = { line -> runCatching { Log.i("BluetoothVideo", line) } },
    )

    /** Unclean exits (scanner slots left held by an ended process) since the last Bluetooth restart. */
    @Volatile
    var uncleanExits: Int = 0

    /** Whether the screen was last seen on; the scan duty-cycle line reports it. */
    @Volatile
    var screenOnHint: Boolean = true

    /** A scan (re)started: its silence is measured from now. */
    fun onScanStart() = health.onScanStart(SystemClock.elapsedRealtime())

    /** A scan result arrived: the scan is alive. */
    fun onScanResult() = health.onResult(SystemClock.elapsedRealtime())
}
