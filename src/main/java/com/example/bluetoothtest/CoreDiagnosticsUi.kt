/*
 * Builds a plain-text diagnostics report covering app version, signing fingerprint, device and
 * SoC, Android version, Bluetooth LE capabilities and the latest stored crash report. Every lookup
 * that can throw is wrapped, so a failure turns into "unknown", "none" or an "unavailable" line
 * instead of aborting the report. The fingerprint comes from the last certificate in the package's
 * signing history, formatted by AboutActivity.certificateFingerprint.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

/** Diagnostics report for the core build. */
object CoreDiagnosticsUi : DiagnosticsUi {
    const val TITLE = "SalveChat diagnostics"

    override fun build(context: Context): String = buildString {
        appendLine(TITLE)
        appendLine("app_version: 0.6.0-beta (14, debug)")
        appendLine("signing_sha256: ${signingFingerprint(context) ?: "unknown"}")
        appendLine("device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (${android.os.Build.DEVICE})")
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so older releases report
        // Build.HARDWARE.
        if (Build.VERSION.SDK_INT >= 31) {
            appendLine("soc: ${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
        } else {
            @Suppress("DEPRECATION")
            appendLine("soc: ${Build.HARDWARE}")
        }
        appendLine("android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // Bluetooth LE capabilities; a failure is reported by its exception type.
        val adapter = try {
            // A missing BluetoothManager service and a thrown exception both leave adapter null.
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Throwable) { null }
        if (adapter == null) {
            appendLine("bluetooth: none")
        } else {
            // Lines appended before a failure stay, so if the coded PHY query throws, bluetooth_le
            // and le_2m_phy are still reported above the unavailable line.
            try {
                appendLine("bluetooth_le: ${context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)}")
                appendLine("le_2m_phy: ${adapter.isLe2MPhySupported}")
                appendLine("le_coded_phy: ${adapter.isLeCodedPhySupported}")
                appendLine("le_extended_advertising: ${adapter.isLeExtendedAdvertisingSupported}")
                appendLine("le_max_advertising_data: ${adapter.leMaximumAdvertisingDataLength}")
                appendLine("multiple_advertisement: ${adapter.isMultipleAdvertisementSupported}")
            } catch (t: Throwable) {
                appendLine("bluetooth_capabilities: unavailable (${t.javaClass.simpleName})")
            }
        }
        appendLine("device_policy: (not included in this build)")
        appendLine("recent_connections: (not included in this build)")
        // The most recently stored crash report, if any.
        val crash = try { CrashReports.latest(CrashReports.dir(context)) } catch (_: Throwable) { null }
        if (crash != null) {
            // The blank line sets the crash text apart, and append adds no trailing newline of its
            // own.
            appendLine()
            appendLine("last_crash:")
            append(crash)
        } else {
            appendLine("last_crash: none")
        }
    }

    private fun signingFingerprint(context: Context): String? = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
        // A null at any step in this chain yields null, which the report shows as "unknown".
        val certificate = info.signingInfo?.signingCertificateHistory?.lastOrNull()?.toByteArray()
        certificate?.let { AboutActivity.certificateFingerprint(it) }
    } catch (_: Throwable) {
        null
    }
}
