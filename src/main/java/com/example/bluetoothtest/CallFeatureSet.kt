package com.example.bluetoothtest

/**
 * Resolved call and messages feature set, produced by [CallFeatureResolver.resolve].
 */
data class CallFeatureSet(
    val voiceCalls: Boolean = false,
    val ringback: Boolean = false,
    val earCameraPause: Boolean = false,
    val lockScreenCalls: Boolean = false,
    val callNotifications: Boolean = false,
    val messages: Boolean = false,
    /** Messages: auto-sync — gated behind Messages (only on when Messages is on). */
    val autoSync: Boolean = false,
    val namesAndTitles: Boolean = false,
)
