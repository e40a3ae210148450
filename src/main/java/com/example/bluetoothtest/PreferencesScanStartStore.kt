package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * [ScanStartStore] kept in app-private SharedPreferences, tagged with the boot count when it can
 * be read.
 */
class PreferencesScanStartStore(context: Context) : ScanStartStore {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("le_scan_quota", Context.MODE_PRIVATE)

    /**
     * Read once at construction; null when the setting cannot be read.
     */
    private val bootCount: Int? = try {
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (_: Throwable) {
        null
    }

    override fun load(): List<Long> =
        decodeScanStarts(
            stored = preferences.getString(KEY, null),
            currentBootCount = bootCount,
        )

    override fun save(starts: List<Long>) {
        // Tags the starts with the boot count read at construction, or null.
        preferences.edit()
            .putString(KEY, encodeScanStarts(currentBootCount = bootCount, starts = starts))
            .apply()
    }

    private companion object {
        const val KEY = "starts_elapsed_ms"
    }
}
