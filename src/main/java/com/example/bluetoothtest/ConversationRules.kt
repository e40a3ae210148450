/*
 * Reduces an own message's flags to one state, checking from most to least advanced; sending
 * applies only when no flag is set, e.g. read plus notSent gives READ.
 */
package com.example.bluetoothtest

object ConversationRules {
    fun ownState(message: ThreadMessage, sending: Boolean): OwnMessageState = when {
        message.read -> OwnMessageState.READ
        message.downloaded -> OwnMessageState.DOWNLOADED
        message.delivered -> OwnMessageState.DELIVERED
        message.notSent -> OwnMessageState.NOT_SENT
        sending -> OwnMessageState.SENDING
        else -> OwnMessageState.WAITING
    }
}
