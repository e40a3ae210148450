package com.example.bluetoothtest

import android.content.Intent

/**
 * Runtime switches for debug-only checks, set from launch extras.
 */
object BackgroundSwitches {
    const val EXTRA_MIUI_APPOPS_PROBE = "test_miui_appops_probe"

    /**
     * Release builds never turn this on, whatever value is set.
     */
    @Volatile
    var miuiAppOpsProbe: Boolean = BackgroundSwitchDefaults.MIUI_APPOPS_PROBE
        set(value) {
            // Gated in the setter too, so any assignment stays false in release.
            field = BuildConfig.DEBUG && value
        }

    /**
     * Read the launch extras from [intent]. Only a debug build reads them at all.
     */
    fun applyLaunchExtras(intent: Intent?) {
        // Guards the intent!! below. In release the check that follows skips everything anyway.
        if (BuildConfig.DEBUG && intent == null) return
        if (BuildConfig.DEBUG) {
            // hasExtra first: getBooleanExtra alone cannot tell "absent" from "explicitly false".
            if (intent!!.hasExtra(EXTRA_MIUI_APPOPS_PROBE)) {
                miuiAppOpsProbe = intent.getBooleanExtra(EXTRA_MIUI_APPOPS_PROBE, false)
            }
        }
    }
}
