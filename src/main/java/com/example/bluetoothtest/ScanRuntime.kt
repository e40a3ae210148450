package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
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

    /**
     * At process start: the scan-start budget persists across processes, the scanner marker counts
     * the unclean exits (Android 10 scanner leak), scans paused by the adapter going off restart at
     * its on-edge, and on Android 10-11 scans restart when the Location switch unblocks them.
     */
    fun attach(context: Context) {
        val app = context.applicationContext
        ScanStartGate.shared.attach(PreferencesScanStartStore(app))
        val boot = runCatching { Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT) }.getOrNull()
        val markers = ScanMarkerTracker(FileScanMarkerStore(app.noBackupFilesDir, boot))
        uncleanExits = markers.onProcessStart()
        ScanRegistry.shared.onOccupancyChanged = { holdsAny -> if (holdsAny) markers.onScannerRegistered() else markers.onAllScannersGone() }
        BluetoothEpoch.core.register(
            "scanners",
            { if (recovers()) ScanRegistry.shared.pause(ScanRegistry.shared.running()) },
            {
                markers.onBluetoothRestarted()
                uncleanExits = 0
                if (recovers()) ScanRegistry.shared.recoverAfterBluetoothOn(SystemClock.elapsedRealtime()) { name, decision ->
                    BluetoothOnRecovery.log(
                        BluetoothOnRecovery.COMPONENT_SCANNER, if (decision.restart) "restart" else "noop", decision.reason, "scanner=$name",
                    )
                }
            },
        )
        if (!ScanEnvironment.guidanceActive(Build.VERSION.SDK_INT, DebugTunables.devicePolicyOff)) return
        val env = ScanEnvWatcher({ ScanEnvironment.refresh(app) }, { ScanRegistry.renewAll() })
        env.seed(ScanEnvironment.refresh(app))
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) = env.onModeChanged()
            },
            IntentFilter(ScanEnvironment.MODE_CHANGED_ACTION),
        )
    }

    /** Scanners are rebuilt at the adapter's edges unless the recovery or its policy is switched off. */
    private fun recovers(): Boolean =
        BluetoothOnRecovery.enabled && ScanPolicy.enabled(ScanPolicy.BLUETOOTH_PROCESS_RESTART_RECOVERY.id)
}
