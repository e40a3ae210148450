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

/**
 * "boot=N;t1,t2,...": the starts are elapsed-realtime values, which restart at every boot, so they
 * are tagged with the boot count they belong to ("?" when it is unknown).
 */
internal fun encodeScanStarts(currentBootCount: Int?, starts: List<Long>): String =
    "boot=${currentBootCount ?: "?"};" + starts.joinToString(",")

/** The starts [encodeScanStarts] wrote in this boot; starts of another boot, or unreadable text, give none. */
internal fun decodeScanStarts(stored: String?, currentBootCount: Int?): List<Long> {
    val parts = stored?.split(';', limit = 2) ?: return emptyList()
    if (parts.size != 2 || parts[0] != "boot=${currentBootCount ?: "?"}") return emptyList()
    return parts[1].split(',').mapNotNull { it.trim().toLongOrNull() }
}
