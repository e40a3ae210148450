/*
 * Handles only the Mark read broadcast, ignoring any other action, and passes the conversation
 * from the mv2_open_conversation extra, which may be null, to ConversationNotifier.
 */
package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Mark read action of a conversation's message notification. */
class MessageNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConversationNotifier.ACTION_MARK_READ) return
        ConversationNotifier.markReadFromNotification(
            context,
            intent.getStringExtra("mv2_open_conversation"),
        )
    }
}
