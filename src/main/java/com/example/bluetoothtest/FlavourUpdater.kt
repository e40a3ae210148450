package com.example.bluetoothtest

import android.app.Activity
import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The F-Droid flavour's updater backend. The app checks and installs nothing itself; updates come
 * through F-Droid, and [open] only says so.
 */
object FlavourUpdater : UpdaterBackend {
    /**
     * With false, the app never checks for or installs updates itself. Those come through F-Droid.
     */
    override val available = false

    /** Nothing to apply in this flavour. */
    override fun applyCheckSetting(context: Context, enabled: Boolean) {
    }

    /** Never checks in this flavour. */
    override fun maybeCheckNow(context: Context, onDone: () -> Unit) {
    }

    /** Shows the F-Droid update notice; its neutral button dismisses the nearby-release hint. */
    override fun open(activity: Activity, nearbyRelease: Int) {
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = activity.getSharedPreferences("bluetooth_video_settings", 0)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_fdroid_title)
            .setMessage(R.string.update_fdroid_message)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.update_fdroid_hide) { _, _ ->
                UpdatesHome.dismissNearby(activity, prefs)
            }.show()
    }

    /** Deliberately a no-op: this flavour has no update check to ask about. */
    override fun askOnce(activity: Activity, onAnswered: (Boolean) -> Unit) {
    }
}
