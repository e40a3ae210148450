package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

/**
 * Reads the phone's firmware identity and the update / restart history recorded in SharedPreferences.
 *
 * The stamp is read from [Build] and the system boot-count setting. The queries answer `false` when
 * anything fails; a boot count that cannot be read is treated as unknown.
 */
object PhoneUpdateTracker {

    private const val KEY_FINGERPRINT = "bg_stamp_fingerprint"
    private const val KEY_PATCH = "bg_stamp_patch"
    /**
     * SharedPreferences has no null int, so an unknown boot count is written as -1.
     */
    private const val KEY_BOOT = "bg_stamp_boot_count"
    private const val KEY_UPDATED_AT = "bg_stamp_updated_at_ms"
    private const val KEY_RESTARTED_AT = "bg_stamp_restarted_at_ms"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("bluetooth_video_ui", Context.MODE_PRIVATE)

    private fun load(context: Context): PhoneUpdateRecord {
        val prefs = prefs(context)
        val fingerprint = prefs.getString(KEY_FINGERPRINT, null)
        // Without a stored fingerprint no stamp was saved yet, and the patch and boot-count keys
        // are ignored.
        val stamp = fingerprint?.let {
            PhoneStamp(
                fingerprint = it,
                securityPatch = prefs.getString(KEY_PATCH, "") ?: "",
                bootCount = prefs.getInt(KEY_BOOT, -1).takeIf { v -> v >= 0 },
            )
        }
        return PhoneUpdateRecord(
            stamp = stamp,
            updatedAtMs = prefs.getLong(KEY_UPDATED_AT, 0L),
            restartedAtMs = prefs.getLong(KEY_RESTARTED_AT, 0L),
        )
    }

    private fun currentStamp(context: Context): PhoneStamp = PhoneStamp(
        fingerprint = Build.FINGERPRINT ?: "",
        securityPatch = Build.VERSION.SECURITY_PATCH ?: "",
        bootCount = runCatching {
            // Settings.Global.getInt without a default throws SettingNotFoundException when the
            // setting is absent; that becomes null, meaning unknown.
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        }.getOrNull(),
    )

    /**
     * Called at app start: compares this start with the one recorded before it and remembers when an
     * update or restart happened. Missing inputs never discard an earlier timestamp — see
     * [PhoneUpdatePolicy].
     */
    fun recordAtStart(context: Context, nowMs: Long = System.currentTimeMillis()) {
        val next = PhoneUpdatePolicy.next(load(context), currentStamp(context), nowMs)
        val stamp = next.stamp ?: return
        // All five keys go into one edit. apply() updates the in-memory values at once and writes
        // to disk in the background.
        prefs(context).edit()
            .putString(KEY_FINGERPRINT, stamp.fingerprint)
            .putString(KEY_PATCH, stamp.securityPatch)
            .putInt(KEY_BOOT, stamp.bootCount ?: -1)
            .putLong(KEY_UPDATED_AT, next.updatedAtMs)
            .putLong(KEY_RESTARTED_AT, next.restartedAtMs)
            .apply()
    }

    /** True while an update detected within the last [PhoneUpdatePolicy.UPDATED_WINDOW_MS] is still being announced. */
    fun updatedRecently(context: Context): Boolean = runCatching {
        // A key stored with another type makes the getter throw ClassCastException; that, like any
        // other failure here, answers false.
        PhoneUpdatePolicy.updatedRecently(load(context), System.currentTimeMillis())
    }.getOrDefault(false)

    /** True while a restart detected within the last [PhoneUpdatePolicy.RESTART_WINDOW_MS] is still being announced. */
    fun restartedRecently(context: Context): Boolean = runCatching {
        PhoneUpdatePolicy.restartedRecently(load(context), System.currentTimeMillis())
    }.getOrDefault(false)
}
