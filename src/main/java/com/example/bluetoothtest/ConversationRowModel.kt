package com.example.bluetoothtest

/**
 * One row of the conversation list: everything the screen needs, and only that.
 *
 * Pure, Android-free data. [nodeIdHex] serves as the row's stable identity key.
 */
data class ConversationRowModel(
    val nodeIdHex: String,
    val title: String,
    val verified: Boolean,
    /** Status line, message preview or media placeholder; may be empty. */
    val subtitle: String,
    val timeText: String,
    val unread: Int,
    /** Delivery state of our own last message, present only for rows with activity. */
    val glyph: StateView?,
    val nearby: Boolean,
    /** Not shown by the row adapter. */
    val link: ConversationLinkState,
    /** Whether there is any history. */
    val hasActivity: Boolean,
    val description: String,
)
