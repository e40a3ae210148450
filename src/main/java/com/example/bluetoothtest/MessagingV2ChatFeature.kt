/*
 * Declares the chat-session feature spec, which depends on the MessagingV2 feature, and a flag
 * that can be changed at runtime.
 */
package com.example.bluetoothtest

object MessagingV2ChatFeature {
    val spec = FeatureSpec(
        id = "mv2_chat_session",
        prefKey = null,
        defaultEnabled = true,
        benchmarkExtra = "test_mv2_chat_session",
        group = "calls",
        dependsOn = listOf(MessagingV2Feature.spec.id),
        extraInAnyDebugLaunch = true,
    )

    /**
     * Same string as spec.benchmarkExtra; the two must stay equal.
     */
    const val EXTRA = "test_mv2_chat_session"

    /**
     * Volatile, so a write on one thread is visible to reads on others.
     */
    @Volatile
    var enabled: Boolean = true
}
