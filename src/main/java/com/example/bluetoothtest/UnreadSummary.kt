package com.example.bluetoothtest

/** One unread message reduced to what a notification may show. */
data class UnreadSummary(
    val kind: UnreadKind,
    val text: String,
    /** A disappearing message: it never gets a preview. */
    val timed: Boolean,
)
