package com.example.bluetoothtest

import android.app.Activity
import android.content.Context

/**
 * Distribution UI hooks that vary by build.
 *
 * The active implementation is exposed via [DistributionUiBackend].
 */
interface DistributionUi {
    /** True when this build can show "Share the APK". */
    val shareAvailable: Boolean

    /** Share this APK. */
    fun shareApk(activity: Activity)

    /** APK version line. */
    fun apkInfo(context: Context): String?

    /** Human-readable line describing the deep sleep state; null when there is nothing to tell. */
    fun deepSleepBanner(context: Context): String?
}
