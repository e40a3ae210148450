package com.example.bluetoothtest

object MessagingV2ChatFeature {
    val spec = FeatureSpec(
        id = "mv2_chat_session",
        title = null,
        enabledByDefault = true,
        extra = "test_mv2_chat_session",
        category = "calls",
        dependencies = listOf(MessagingV2Feature.spec.id),
        experimental = true,
    )

    /**
     * Same string as spec.extra; the two must stay equal.
     */
    const val EXTRA = "test_mv2_chat_session"

    /**
     * Volatile, so a write on one thread is visible to readers on others.
     */
    @Volatile
    var enabled: Boolean = true
}
