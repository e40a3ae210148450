package com.example.bluetoothtest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Restores the receiver role after a reboot or an update of the app package.
 * Only the connectedDevice foreground service is started, and only while the
 * feature is opted in and an entry is active.
 */
object BootResume {
    /** Actions that mean "the package/system just came back". */
    val ACTIONS = setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON",
    )

    enum class Decision { IGNORE, START_CONNECTED_DEVICE }

    /**
     * Pure policy: start only for a known restore action while the feature is on
     * and an entry is still active.
     */
    fun decide(action: String?, optIn: Boolean, entryActive: Boolean): Decision = when {
        // A null action and any action outside ACTIONS are ignored before the opt-in or entry
        // state is consulted.
        action == null || action !in ACTIONS -> Decision.IGNORE
        !optIn -> Decision.IGNORE
        !entryActive -> Decision.IGNORE
        else -> Decision.START_CONNECTED_DEVICE
    }

    /** Optional hook invoked after the service has been started. */
    @Volatile
    var afterStart: ((Context) -> Unit)? = null

    /**
     * The context is not read; the answer comes from the process-wide ServiceSwitches.bootResume.
     */
    fun isEnabled(context: Context): Boolean = ServiceSwitches.bootResume

    /**
     * Mirrors the preference onto the OS component state: while off, the OS
     * does not instantiate the receiver. Any failure is swallowed.
     */
    fun syncComponent(context: Context) {
        // The component state follows the switch both ways: enabled while on, disabled while off.
        val state = if (isEnabled(context)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // A failed call leaves the component state as it was and reports nothing.
        runCatching {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, BootResumeReceiver::class.java),
                state,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
