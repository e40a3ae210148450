/*
 * Declares the messaging_v2 feature spec, which depends on "messages", along with its launch extra
 * and a volatile runtime flag.
 */
package com.example.bluetoothtest

object MessagingV2Feature {
    const val EXTRA = "test_messaging_v2"
    @Volatile var enabled: Boolean = false
    val spec = FeatureSpec("messaging_v2", null, MessagingV2Defaults.ENABLED, EXTRA, group = "calls", dependsOn = listOf("messages"), extraInAnyDebugLaunch = true)
}
