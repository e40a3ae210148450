/*
 * Posts and cancels one silent, ongoing notification that counts down to the window's end and has
 * a Stop button, which broadcasts ACTION_STOP to NameWindowStopReceiver. post re-creates the
 * low-importance channel on every call and builds its text with a localized context. It notifies
 * under a fixed id, so a repeated post replaces the same notification, and cancel removes it by
 * that id.
 */
package com.example.bluetoothtest

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * The ongoing low-importance countdown with a Stop action.
 */
object NameWindowNotification {

    const val CHANNEL_ID = "visible_by_name"

    private const val NOTIFICATION_ID = 1004

    private const val REQUEST_CODE = 4

    const val ACTION_STOP = "com.example.app.action.STOP_VISIBLE_BY_NAME"

    fun post(context: Context, name: String, endsAtWallMs: Long) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // When the user has turned notifications off, post returns without posting, and nothing is
        // kept to post later.
        if (!nm.areNotificationsEnabled()) return
        val localizedContext = AppLanguage.localized(context)
        val channel = NotificationChannel(
            CHANNEL_ID,
            localizedContext.getString(R.string.visible_name_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.setSound(null, null)
        channel.enableVibration(false)
        nm.createNotificationChannel(channel)

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts,
        // and FLAG_IMMUTABLE keeps its intent from being altered by whoever fires it.
        val stopIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, NameWindowStopReceiver::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(localizedContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(localizedContext.getString(R.string.visible_name_notification_title))
            .setContentText(localizedContext.getString(R.string.visible_name_notification_text, name))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setWhen(endsAtWallMs)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .addAction(0, localizedContext.getString(R.string.visible_name_stop), stopIntent)
            .build()

        // Any failure from notify is swallowed, so post never throws to its caller.
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
    }

    fun cancel(context: Context?) {
        // cancel does nothing without a context.
        if (context == null) return
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }
    }
}
