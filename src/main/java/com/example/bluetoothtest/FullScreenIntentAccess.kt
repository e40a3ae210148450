package com.example.bluetoothtest

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Full-screen-intent (lock-screen takeover) permission plumbing for the call rings. Android 14+
 * gates it behind a manual system toggle, so the prompt is offered once — installs with the
 * permission already granted never see it.
 */
object FullScreenIntentAccess {
    /** Preference key of the once-flag for the prompt. */
    const val PREF_PROMPTED = "full_screen_intent_prompted"

    /**
     * API 34 is Android 14, the first release that gates full-screen intents behind a user toggle.
     */
    fun needsPrompt(sdkInt: Int, featureOn: Boolean, canUse: Boolean): Boolean =
        featureOn && sdkInt >= 34 && !canUse

    /** Current grant. Always true below API 34. */
    fun canUse(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 34) return true
        val nm = context.getSystemService(NotificationManager::class.java)
        // A missing NotificationManager counts as granted, so no prompt follows.
        return nm?.canUseFullScreenIntent() ?: true
    }

    /**
     * Same condition as needsPrompt, with enabled in place of featureOn.
     */
    fun showGuidance(sdkInt: Int, enabled: Boolean, canUse: Boolean): Boolean {
        return enabled && sdkInt >= 34 && !canUse
    }

    /** Once-per-install: true when a prompt is needed and has not been shown yet. */
    fun offerOnce(
        sdkInt: Int,
        featureOn: Boolean,
        canUse: Boolean,
        alreadyPrompted: Boolean,
    ): Boolean = needsPrompt(sdkInt, featureOn, canUse) && !alreadyPrompted

    /** Decision-log entry for the full-screen-intent prompt. */
    fun logLine(allowed: Boolean, prompted: Boolean): String =
        "call_fsi: allowed=$allowed | prompted=$prompted"

    /** Launch the per-app full-screen-intent grant screen, falling back to the app's
     * notification settings when it is not available. */
    fun openSettings(context: Context) {
        val primary = Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:" + context.packageName),
        )
        // When no activity handles the per-app screen, fall back to this app's notification
        // settings; a failure there is not caught.
        try {
            context.startActivity(primary)
        } catch (_: ActivityNotFoundException) {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE, context.packageName,
                ),
            )
        }
    }
}
