/*
 * Builds a broadcast PendingIntent that carries the shared token for the relay stop action, and
 * checks a received token against that same token.
 */
package com.example.bluetoothtest

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.security.MessageDigest

/** Stop action for a relayed call, authenticated by the CallNotificationActions token. */
object RelayedCallsNotification {
    const val ACTION = "com.example.bluetoothtest.action.RELAY_STOP"
    const val EXTRA_TOKEN = "com.example.bluetoothtest.extra.RELAY_STOP_TOKEN"
    private const val REQUEST_STOP = 21

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
     * and refresh its token extra; FLAG_IMMUTABLE stops the extras being changed, and setPackage
     * limits delivery to this app.
     */
    fun stopIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_STOP,
            Intent(ACTION).setPackage(context.packageName)
                .putExtra(EXTRA_TOKEN, CallNotificationActions.token),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // Constant-time comparison against the shared token.
    fun isAuthentic(token: String?): Boolean =
        token != null && MessageDigest.isEqual(
            token.toByteArray(Charsets.US_ASCII),
            CallNotificationActions.token.toByteArray(Charsets.US_ASCII),
        )
}
