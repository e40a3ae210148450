package com.example.bluetoothtest

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * On cold start, if a sealed Direct group record exists, sweeps the recorded
 * groups on the shared radio thread. A discovery-pause lease is held from
 * inventory until the sweep settles. If the inventory is unavailable or
 * permission is missing, nothing is touched.
 */
object DirectStartupSweep {
    fun run(context: Context) {
        val ledgerFile = File(context.applicationContext.noBackupFilesDir, "direct-groups.sealed")
        // Without a sealed record there is nothing to sweep, so no radio work is posted.
        if (!ledgerFile.exists()) return

        WifiRadio.scheduler.post {
            var radioLease: DiscoveryPauseLease? = null
            // Once the callback has run, the lease is already resumed or handed to quarantine, so
            // the catch must not resume it again.
            var settled = false
            try {
                val record = directGroupRecord(context)
                // An unreadable inventory leaves everything, the record included, untouched.
                val inventory = record.namesOrNull() ?: return@post
                if (inventory.isEmpty()) {
                    // An empty inventory only clears the record; no lease is taken.
                    record.tryClear()
                    return@post
                }
                // Checked before taking the lease, so this early return has nothing to give back.
                if (!permissionHeld(context)) return@post

                val quarantine = DirectBearerFactory.quarantine()
                val taken = WifiRadio.pauseDiscoveryLease("direct-sweep")
                radioLease = taken
                val port = AndroidP2pPort(context, WifiRadio.looper)
                DirectGroup.sweepOnStartup(
                    port,
                    record,
                    WifiRadio.ledger,
                    quarantine,
                    DirectSchedulerAdapter(WifiRadio.scheduler),
                ) { result ->
                    settled = true
                    if (result == DirectGroup.SweepResult.REMOVED) {
                        runCatching {
                            WifiLog.emit(WifiLog.upgrade("sweep", "carrier" to "direct", "removed" to 1))
                        }
                    }
                    // An active quarantine keeps the lease, so discovery stays paused; otherwise
                    // discovery resumes now.
                    if (quarantine.active) quarantine.holdLease(taken)
                    else taken.resume()
                }
            } catch (e: Exception) {
                // The sweep never settled the lease, so give it back here.
                if (!settled) radioLease?.let { runCatching { it.resume() } }
            }
        }
    }

    private fun permissionHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") ==
                PackageManager.PERMISSION_GRANTED
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
}
