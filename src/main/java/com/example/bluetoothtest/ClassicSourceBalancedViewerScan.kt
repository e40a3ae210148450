package com.example.bluetoothtest

/**
 * Policy effect: Classic source viewer discovery scans in balanced mode,
 * never continuous low latency.
 */
data object ClassicSourceBalancedViewerScan : DevicePolicyEffect {
    /**
     * The text only states the rule; this object enforces nothing itself.
     */
    override fun describe(): String =
        "Classic source viewer discovery uses balanced scanning, never continuous low latency"
}
