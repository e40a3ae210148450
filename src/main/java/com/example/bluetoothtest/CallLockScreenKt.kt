@file:JvmName("CallLockScreenKt")

package com.example.bluetoothtest

import android.os.Build

/**
 * Whether an enabled alert cannot be shown because the Android 13 notification permission
 * is not granted.
 */
fun callLockScreenNeedsNotificationPermission(
    enabled: Boolean,
    sdkInt: Int,
    granted: Boolean,
): Boolean = enabled && sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted

/** The same rule for the incoming call alert, which is posted when lock screen or call style is on. */
fun callAlertNeedsNotificationPermission(
    settings: CallUxSettings,
    sdkInt: Int,
    granted: Boolean,
): Boolean = callLockScreenNeedsNotificationPermission(
    enabled = settings.lockScreen || settings.callStyleNotifications,
    sdkInt = sdkInt,
    granted = granted,
)
