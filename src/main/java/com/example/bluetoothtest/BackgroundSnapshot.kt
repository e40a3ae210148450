package com.example.bluetoothtest

/**
 * A point-in-time read of the signals that decide whether this app survives in the background.
 */
data class BackgroundSnapshot(
    val sdkInt: Int,
    val manufacturer: String,
    val ignoringBatteryOptimizations: Boolean?,
    val backgroundRestricted: Boolean?,
    val standbyBucket: Int?,
    val powerSaveMode: Boolean?,
    val autoRevokeExempt: Boolean?,
    val staminaMode: Boolean?,
    /** Known background-killer apps the user has installed. */
    val installedKillerPackages: Set<String>,
    val lastForegroundServiceFailure: String?,
    /** How many extra ms the scan start was deferred, 0 = never. */
    val scanDeferredMs: Long = 0,
    /** Raw ROM properties, empty when none were read. */
    val romProperties: Map<String, String> = emptyMap(),
    val alwaysOnRole: Boolean = false,
    val lastExitCause: String? = null,
    val lastExitText: String? = null,
    val lastExitDuringSession: Boolean = false,
    val lastExitAgeMs: Long = 0,
    /** Why reading location is blocked, null while it is not. */
    val locationBlockedReason: String? = null,
    val bluetoothCrashLoop: Boolean = false,
    val scanPauseSuspect: String? = null,
    val phoneUpdatedRecently: Boolean = false,
    val restartedRecently: Boolean = false,
    val incomingUi: String? = null,
    val popupPermissionGranted: Boolean? = null,
    /** The package that owns Bluetooth on this device. */
    val bluetoothPackage: String = "com.android.bluetooth",
)
