/*
 * Every action Intent carries one of the three action strings and the token created once when this
 * object initializes. The answer action opens MainActivity, while decline and hang up are sent as
 * broadcasts to this package; incomingStyle and ongoingStyle wrap these into the notification's
 * call style. When an action comes back, isAuthentic should pass before commandFor turns the
 * action and the current call phase into a CallNotificationCommand. personName supplies the caller
 * name shown in that style.
 */
package com.example.bluetoothtest

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Builds the call notification's action Intents and validates incoming ones
 * against the known actions and a random process-scoped token.
 */
object CallNotificationActions {
    const val ANSWER = "answer"
    const val DECLINE = "decline"
    const val HANG_UP = "hang_up"
    const val EXTRA_ACTION = "com.example.bluetoothtest.extra.CALL_ACTION"
    const val EXTRA_TOKEN = "com.example.bluetoothtest.extra.CALL_ACTION_TOKEN"
    const val BROADCAST_ACTION = "com.example.bluetoothtest.action.CALL_NOTIFICATION"

    /**
     * Decline and hang up use the same broadcast action, and extras are not part of PendingIntent
     * matching, so separate request codes keep FLAG_UPDATE_CURRENT from merging them into one
     * PendingIntent.
     */
    private const val REQUEST_ANSWER = 11
    private const val REQUEST_DECLINE = 12
    private const val REQUEST_HANG_UP = 13
    private val actions = setOf(ANSWER, DECLINE, HANG_UP)

    /** Random hex token carried in every action Intent of this process. */
    val token: String = ByteArray(16).also(SecureRandom()::nextBytes)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

    fun isAuthentic(
        action: String?,
        token: String?,
        expected: String = CallNotificationActions.token,
    ): Boolean {
        // A null action fails here because the set holds no null.
        if (action !in actions || token == null) return false
        val received = token.toByteArray(Charsets.US_ASCII)
        val stored = expected.toByteArray(Charsets.US_ASCII)
        // MessageDigest.isEqual returns false on a length mismatch and compares the whole arrays
        // rather than stopping at the first differing byte.
        return MessageDigest.isEqual(received, stored)
    }

    /**
     * For example, HANG_UP while OUTGOING_RINGING gives CANCEL, while ANSWER during ACTIVE or any
     * action with a null phase gives IGNORE.
     */
    fun commandFor(
        action: String?,
        phase: PrivateCallPhase?,
    ): CallNotificationCommand = when {
        action == ANSWER && phase == PrivateCallPhase.INCOMING_RINGING ->
            CallNotificationCommand.ACCEPT
        action == DECLINE && phase == PrivateCallPhase.INCOMING_RINGING ->
            CallNotificationCommand.DECLINE
        action == HANG_UP &&
            (phase == PrivateCallPhase.OUTGOING_INVITE ||
                phase == PrivateCallPhase.OUTGOING_RINGING) ->
            CallNotificationCommand.CANCEL
        action == HANG_UP &&
            (phase == PrivateCallPhase.NEGOTIATING_MEDIA ||
                phase == PrivateCallPhase.ACTIVE) ->
            CallNotificationCommand.HANG_UP
        else -> CallNotificationCommand.IGNORE
    }

    /**
     * Surrounding spaces are trimmed, so " x " becomes "x", and null or all-blank labels fall back
     * to neutralPerson.
     */
    fun personName(
        peerLabel: String?,
        neutralPerson: String,
    ): String = peerLabel?.trim().orEmpty().ifEmpty { neutralPerson }

    /**
     * SINGLE_TOP lets an existing MainActivity at the top receive the Intent instead of a new
     * instance being created.
     */
    fun answerIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        REQUEST_ANSWER,
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_ACTION, ANSWER)
            .putExtra(EXTRA_TOKEN, token),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun broadcastIntent(context: Context, action: String): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            if (action == DECLINE) REQUEST_DECLINE else REQUEST_HANG_UP,
            Intent(BROADCAST_ACTION)
                .setPackage(context.packageName)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_TOKEN, token),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun incomingStyle(
        context: Context,
        personName: String,
    ): NotificationCompat.CallStyle {
        val person = Person.Builder()
            .setName(personName)
            .setImportant(true)
            .build()
        // The decline PendingIntent comes before the answer PendingIntent here.
        return NotificationCompat.CallStyle.forIncomingCall(
            person,
            broadcastIntent(context, DECLINE),
            answerIntent(context),
        )
    }

    fun ongoingStyle(
        context: Context,
        personName: String,
    ): NotificationCompat.CallStyle {
        val person = Person.Builder()
            .setName(personName)
            .setImportant(true)
            .build()
        return NotificationCompat.CallStyle.forOngoingCall(
            person,
            broadcastIntent(context, HANG_UP),
        )
    }
}
