package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings

// MARK: - Reliability issue collectors

/**
 * Bluetooth stack health cards. Each check that throws is treated as
 * "no issue".
 */
internal fun bluetoothStackHealthIssues(context: Context): List<ReliabilityCardIssue> {
    // All three cards share this one settings intent.
    val bluetoothSettings = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    // Checks that found nothing or threw are dropped, so the list may be empty.
    return listOfNotNull(
        // No free advertising slots left.
        runCatching { AdvertisingBudget.shared.stuck() }.getOrNull()?.let {
            ReliabilityCardIssue(
                "Bluetooth has no free advertising slots",
                it.message,
                bluetoothSettings,
            )
        },
        // Connections keep failing: suggest toggling Bluetooth or restarting the phone.
        PoolExhaustionPolicy.shared.takeIf { policy ->
            runCatching { policy.restartGuidanceDue() }.getOrDefault(false)
        }?.let {
            // Shown only when restartGuidanceDue returned true; a throw counts as false.
            ReliabilityCardIssue(
                "Bluetooth may be stuck",
                "Bluetooth may be stuck: connections to nearby phones keep failing. Turn Bluetooth off and on, or restart the phone.",
                bluetoothSettings,
            )
        },
        // Bluetooth audio is sharing the radio.
        runCatching { BluetoothAudioCoexistence.advice() }.getOrNull()?.let {
            ReliabilityCardIssue(
                "Bluetooth audio is sharing the radio",
                it,
                bluetoothSettings,
            )
        },
    )
}

internal fun batteryExemptionIssue(context: Context): ReliabilityCardIssue? {
    // Without a PowerManager no card is shown.
    val powerManager = context.getSystemService(PowerManager::class.java) ?: return null
    // Already exempt, so there is nothing to ask for.
    if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) return null
    return ReliabilityCardIssue(
        context.getString(R.string.reliability_battery_title),
        // Flavour-aware guidance text.
        context.getString(FlavourBattery.guidanceText(R.string.reliability_battery_text)),
        BatteryExemptionPrompt.intent(context),
    )
}
