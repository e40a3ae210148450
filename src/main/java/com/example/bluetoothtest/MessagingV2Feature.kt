package com.example.bluetoothtest

object MessagingV2Feature {
    const val EXTRA = "test_messaging_v2"
    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    @Volatile var enabled: Boolean = false
    val spec = FeatureSpec("messaging_v2", null, true, EXTRA, group = "calls", dependsOn = listOf("messages"), extraInAnyDebugLaunch = true)
}
