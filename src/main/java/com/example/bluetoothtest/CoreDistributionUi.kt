package com.example.bluetoothtest

import android.app.Activity
import android.content.Context

/** Distribution helpers for the core build: no APK sharing and no APK info. */
object CoreDistributionUi : DistributionUi {
    /**
     * With sharing unavailable, shareApk does nothing and there is no APK info.
     */
    override val shareAvailable: Boolean = false
    override fun shareApk(activity: Activity) = Unit
    override fun apkInfo(context: Context): String? = null
    /**
     * A failure in the watchdog shows no banner instead of propagating.
     */
    override fun deepSleepBanner(context: Context): String? = try {
        DozeWatchdog.message()
    } catch (_: Throwable) {
        null
    }
}
