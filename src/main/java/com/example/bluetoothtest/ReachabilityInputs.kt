package com.example.bluetoothtest

/**
 * Everything the plan needs from the environment, gathered so the decisions
 * stay pure.
 */
data class ReachabilityInputs(
    val featureEnabled: Boolean,
    val screen: ReachabilityScreen,
    val foreground: Boolean,
    val foregroundServiceHeld: Boolean,
    val bluetoothReady: Boolean,
    val batteryLow: Boolean = false,
    val batterySaver: Boolean = false,
    /** Stay reachable while browsing (default on). */
    val reachableWhileBrowsing: Boolean = true,
    /** Whether the native Wi-Fi Direct bridge is ready. */
    val wifiNativeReady: Boolean = false
)
