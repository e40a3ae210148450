package com.example.bluetoothtest

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * The missed-call notification: one entry that counts the calls missed since the user last saw it.
 * The count is kept in the "missed_call" preferences (cleared by [EmergencyWipe]).
 */
object MissedCallNotification {
    private const val PREFS = "missed_call"
    private const val KEY_COUNT = "count"
    private const val CHANNEL_ID = "missed_calls"
    /** One id for every post, so a new missed call updates the entry rather than stacking. */
    private const val NOTIFICATION_ID = 1003
    private const val REQUEST_CODE = 3
    private const val REQUEST_CALL_BACK = 4

    /** "Call back" carries the missed caller's node prefix (and the process's call-action token) to the main screen. */
    const val EXTRA_CALL_BACK = "com.example.bluetoothtest.extra.CALL_BACK"

    /**
     * Startup: creates the channel in the app language and forgets a count whose notification the
     * user has already dismissed, so the next missed call starts again at one.
     */
    fun open(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        createChannel(context, nm)
        if (!showing(nm)) prefs(context).edit().remove(KEY_COUNT).apply()
    }

    /** Whether a call-ended [message] means this phone rang and nobody answered. */
    fun isMissed(message: String): Boolean = message == CallRingTimeout.MISSED_MESSAGE

    /**
     * Posts (or updates) the missed-call notification for a call from [peerLabel] (node prefix
     * [peerPrefixHex], whom "Call back" calls). A count left from a dismissed notification is not
     * carried on.
     */
    fun post(context: Context, peerLabel: String?, peerPrefixHex: String? = null) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val prefs = prefs(context)
        val count = (if (showing(nm)) prefs.getInt(KEY_COUNT, 0) else 0) + 1
        prefs.edit().putInt(KEY_COUNT, count).apply()
        val l = AppLanguage.localized(context)
        createChannel(l, nm)
        val name = NotificationPrivacy.sessionPeerName(peerLabel)
            ?: l.getString(R.string.notification_hidden_caller)
        val text = if (count == 1) {
            l.getString(R.string.missed_call_from, name)
        } else {
            l.resources.getQuantityString(R.plurals.missed_calls, count, count)
        }
        // The app opens on its launcher screen, where the recent calls offer the call back.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val open = launch?.let {
            PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val builder = NotificationCompat.Builder(l, CHANNEL_ID)
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(l.getString(R.string.missed_call_title))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setNumber(count)
            .setAutoCancel(true)
        val callBack = launch?.takeIf { peerPrefixHex != null }?.let {
            PendingIntent.getActivity(
                context,
                REQUEST_CALL_BACK,
                Intent(it).putExtra(EXTRA_CALL_BACK, peerPrefixHex).putExtra(CallNotificationActions.EXTRA_TOKEN, CallNotificationActions.token),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        if (open != null) {
            builder.setContentIntent(open)
                .addAction(0, l.getString(R.string.missed_call_back), callBack ?: open)
        }
        val notification = NotificationPrivacy.apply(
            builder,
            context,
            CHANNEL_ID,
            NotificationKind.MISSED_CALL,
            R.drawable.salve_notification_mark,
            NotificationPrivacy.showPeerNames(context),
        ).build()
        // Without the notification permission notify throws; the count is still kept.
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
    }

    private fun createChannel(context: Context, nm: NotificationManager) {
        val l = AppLanguage.localized(context)
        // Creating it again only renames it, so a changed app language is picked up.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                l.getString(R.string.missed_call_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    private fun showing(nm: NotificationManager): Boolean =
        runCatching { nm.activeNotifications.any { it.id == NOTIFICATION_ID } }.getOrDefault(false)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
