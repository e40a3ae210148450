package com.example.bluetoothtest

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.security.MessageDigest

/**
 * The two actions of the live-audio sending notification and the reminder
 * notification's channel and id, plus their PendingIntent factories.
 */
object AudioLiveNotification {
    /**
     * The reminder notification's channel and id, kept separate from the live-audio sending
     * notification's actions.
     */
    const val REMINDER_CHANNEL = "audio_live_reminder"
    const val REMINDER_ID = 1004

    const val ACTION_MUTE = "com.example.bluetoothtest.action.AUDIO_LIVE_MUTE"
    const val ACTION_STOP = "com.example.bluetoothtest.action.AUDIO_LIVE_STOP"
    const val EXTRA_TOKEN = "com.example.bluetoothtest.extra.AUDIO_LIVE_TOKEN"

    private const val REQUEST_MUTE = 31
    private const val REQUEST_STOP = 32

    fun muteIntent(context: Context): PendingIntent = broadcast(context, REQUEST_MUTE, ACTION_MUTE)
    fun stopIntent(context: Context): PendingIntent = broadcast(context, REQUEST_STOP, ACTION_STOP)

    private fun broadcast(context: Context, request: Int, action: String): PendingIntent {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so it carries the
        // current token. FLAG_IMMUTABLE stops senders from altering it, and setPackage keeps the
        // broadcast inside this app.
        return PendingIntent.getBroadcast(
            context,
            request,
            Intent(action)
                .setPackage(context.packageName)
                .putExtra(EXTRA_TOKEN, CallNotificationActions.token),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Checks the action's token against the same anti-spoof token the
     * call actions use, in constant time.
     */
    fun isAuthentic(token: String?): Boolean {
        // A missing extra arrives as null and is rejected.
        if (token == null) return false
        // MessageDigest.isEqual takes the same time wherever the bytes differ.
        return MessageDigest.isEqual(
            token.toByteArray(Charsets.US_ASCII),
            CallNotificationActions.token.toByteArray(Charsets.US_ASCII),
        )
    }
}
