package com.example.bluetoothtest

/**
 * The text lines an entry should show. [publicTitle]/[publicText] are the variants
 * for the lock screen.
 */
data class NotificationContent(
    val title: String,
    val text: String,
    val publicTitle: String,
    val publicText: String,
    val count: Int,
    val showsText: Boolean,
    val markReadAllowed: Boolean,
)
