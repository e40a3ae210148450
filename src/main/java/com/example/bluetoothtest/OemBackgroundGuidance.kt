package com.example.bluetoothtest

/**
 * [DevicePolicyEffect] for one OEM card: the per-vendor steps that keep a
 * foreground service from being killed in the background.
 */
data class OemBackgroundGuidance(
    val vendorKey: String,
    val vendor: String,
    val steps: List<String>,
    val note: String,
    val osCovered: String,
    val severityScore: Int,
    val killerPackages: List<String>,
    val settings: List<SettingsIntentSpec>,
) : DevicePolicyEffect {
    /**
     * For example, 3 steps with score 4 gives "<vendor> background guidance (3 steps, DKMA
     * severity 4)".
     */
    override fun describe(): String =
        "$vendor background guidance (${steps.size} steps, DKMA severity $severityScore)"
}
