package com.example.bluetoothtest

/**
 * Display decisions for the messages tab, kept apart from the UI so they can be unit tested.
 */
object ChatTab {

    /** Whether the tabs are drawn: only while messages are on. */
    fun visible(messagesOn: Boolean): Boolean = messagesOn

    /**
     * Total unread across the given chats, with negative counts clamped to zero. Null when
     * nothing is unread, so no badge is shown.
     */
    fun badge(unreadPerChat: Collection<Int>): Int? = unreadPerChat.sumOf { it.coerceAtLeast(0) }.takeIf { it > 0 }

    /** Passes the overflow signal through unchanged. */
    fun inPlace(overflows: Boolean): Boolean = overflows
}
