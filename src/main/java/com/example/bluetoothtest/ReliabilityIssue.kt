package com.example.bluetoothtest

/**
 * A detected, classified reliability issue: which [policyId] it came from, its [severity], short
 * [title], plain-language [detail], [steps] to resolve it, [actions] to open system settings
 * screens, and [validation] for how to confirm it is resolved.
 */
data class ReliabilityIssue(
    val id: String,
    val policyId: String,
    val severity: ReliabilitySeverity,
    val title: String,
    val detail: String,
    val steps: List<String>,
    val actions: List<SettingsIntentSpec>,
    val validation: String,
)
