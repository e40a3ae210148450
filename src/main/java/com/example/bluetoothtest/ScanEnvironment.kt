/*
 * Decides whether BLE scanning is gated by location state and captures that state as a
 * ScanEnvSnapshot. The snapshot records the location switch, the fine-location grant and whether
 * BLUETOOTH_SCAN is declared neverForLocation. refresh stores each new snapshot in last for
 * readers elsewhere, and line formats a snapshot for logs.
 */
package com.example.bluetoothtest

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object ScanEnvironment {

    const val REASON_LOCATION_OFF = "location_off"
    const val REASON_FINE_LOCATION_MISSING = "fine_location_not_granted"
    const val MODE_CHANGED_ACTION = "android.location.MODE_CHANGED"
    const val LOCATION_SETTINGS_ACTION = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
    const val POLICY_ID = "android10-11-location-switch-scan-gate"
    /**
     * Bit tested in requestedPermissionsFlags at the BLUETOOTH_SCAN index.
     */
    private const val REQUESTED_PERMISSION_NEVER_FOR_LOCATION = 0x00010000

    /**
     * From S onward nothing blocks; below that, location off outranks missing permission, so sdk
     * 29 with location off and no grant gives location_off.
     */
    fun blockedReason(sdk: Int, locationOn: Boolean, hasFine: Boolean): String? = when {
        sdk >= Build.VERSION_CODES.S -> null
        !locationOn -> REASON_LOCATION_OFF
        !hasFine -> REASON_FINE_LOCATION_MISSING
        else -> null
    }

    /**
     * True only up to R, and only while ScanPolicy.isOff does not report POLICY_ID as switched
     * off.
     */
    fun guidanceActive(sdk: Int, switchedOff: Set<String>): Boolean =
        sdk <= Build.VERSION_CODES.R && !ScanPolicy.isOff(POLICY_ID, switchedOff)

    fun snapshot(context: Context): ScanEnvSnapshot {
        val app = context.applicationContext ?: context
        val sdk = Build.VERSION.SDK_INT
        // A failed location query counts as on, so an error never yields location_off.
        val locationOn = runCatching {
            LocationManagerCompat.isLocationEnabled(
                app.getSystemService(Context.LOCATION_SERVICE) as LocationManager,
            )
        }.getOrDefault(true)
        val fine = ContextCompat.checkSelfPermission(
            app, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        return ScanEnvSnapshot(
            sdk = sdk,
            locationEnabled = locationOn,
            fineLocationGranted = fine,
            neverForLocation = neverForLocation(app, sdk),
            blockedReason = blockedReason(sdk, locationOn, fine),
        )
    }

    /**
     * Volatile so other threads see the latest snapshot; only refresh writes it.
     */
    @Volatile var last: ScanEnvSnapshot? = null
        private set

    fun refresh(context: Context): ScanEnvSnapshot {
        val snapshot = snapshot(context)
        last = snapshot
        return snapshot
    }

    private fun neverForLocation(context: Context, sdk: Int): Boolean {
        // Below S this is false. From S on, an exception, missing arrays or BLUETOOTH_SCAN absent
        // from the request list all yield true.
        if (sdk < Build.VERSION_CODES.S) return false
        return runCatching {
            val info = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_PERMISSIONS,
            )
            @Suppress("DEPRECATION")
            val permissions = info.requestedPermissions ?: return@runCatching true
            @Suppress("DEPRECATION")
            val flags = info.requestedPermissionsFlags ?: return@runCatching true
            val index = permissions.indexOf(Manifest.permission.BLUETOOTH_SCAN)
            // Infix and binds tighter than !=, so this reads (flags[index] and bit) != 0.
            if (index < 0) true else flags[index] and
                REQUESTED_PERMISSION_NEVER_FOR_LOCATION != 0
        }.getOrDefault(true)
    }

    /**
     * With no snapshot every field prints unknown except sdk, which is read from the running
     * device.
     */
    fun line(snapshot: ScanEnvSnapshot?): String = if (snapshot == null) {
        "scan_env: locationOn=unknown | sdk=${Build.VERSION.SDK_INT} | fineLocation=unknown" +
            " | neverForLocation=unknown | blocked=unknown"
    } else {
        "scan_env: locationOn=${snapshot.locationEnabled} | sdk=${snapshot.sdk}" +
            " | fineLocation=${snapshot.fineLocationGranted}" +
            " | neverForLocation=${snapshot.neverForLocation}" +
            " | blocked=${snapshot.blockedReason ?: "none"}"
    }
}
