/*
 * Drives what a call activity does while the device is locked. apply maps each call phase through
 * CallLockScreenPolicy to the show-when-locked and turn-screen-on window flags. namesMasked and
 * displayName hide the peer name while a secure keyguard is locked. showIncomingAlert and
 * cancelIncomingAlert post and remove a high-priority call notification that carries a full-screen
 * intent. The instance keeps the applied flags, the single registered lock-state receiver and
 * whether it posted the alert, so release must be called to unregister that receiver.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class CallLockScreen(
    private val activity: Activity,
) {
    /** Whether this instance posted the incoming alert, so only that one is cancelled. */
    private var alertPosted = false

    /** What was last applied, so the flags are only touched when they change. */
    private var appliedShow = false
    private var appliedTurnOn = false

    /**
     * The one receiver registered by watchLockState, or null when nothing is being watched.
     */
    private var unlockReceiver: BroadcastReceiver? = null

    fun apply(phase: PrivateCallPhase?) {
        if (phase == null) {
            // Between calls there is nothing to keep unlocked, so stop watching.
            stopWatchingUnlock()
        }
        // With the setting off and no flag ever applied, nothing is done. If the setting was
        // switched off after flags were set, execution continues so the policy returns false for
        // both and the flags are cleared, for example appliedShow true leads to
        // setShowWhenLocked(false).
        if (!CallUx.settings.lockScreen && !appliedShow && !appliedTurnOn) return

        // With the setting on, INCOMING_RINGING gives show true and turnOn true. A later ACTIVE
        // phase gives show true and turnOn false, so only setTurnScreenOn(false) is called.
        val show = CallLockScreenPolicy.showOverLockScreen(CallUx.settings.lockScreen, phase)
        val turnOn = CallLockScreenPolicy.turnScreenOn(CallUx.settings.lockScreen, phase)
        if (show != appliedShow) {
            activity.setShowWhenLocked(show)
            appliedShow = show
        }
        if (turnOn != appliedTurnOn) {
            activity.setTurnScreenOn(turnOn)
            appliedTurnOn = turnOn
        }
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK call_lock_screen: phase=${phase?.name ?: "none"} | showWhenLocked=$show | turnScreenOn=$turnOn",
            )
        }
    }

    fun namesMasked(): Boolean {
        // Masking never applies with the lock-screen setting off or without a KeyguardManager.
        // Otherwise the keyguard's locked and secure state and the peer-name privacy choice decide
        // it.
        if (!CallUx.settings.lockScreen) return false
        val keyguard = activity.getSystemService(KeyguardManager::class.java) ?: return false
        return LockScreenNames.masked(
            keyguardLocked = keyguard.isKeyguardLocked,
            keyguardSecure = keyguard.isKeyguardSecure,
            namesAllowed = NotificationPrivacy.showPeerNames(activity),
        )
    }

    /**
     * The keyguard is queried on every call, so the same caller can show masked or real as the
     * lock state changes.
     */
    fun displayName(real: String): String =
        if (namesMasked()) activity.getString(R.string.call_name_hidden_locked) else real

    fun watchLockState(onChanged: () -> Unit) {
        // Any earlier receiver is unregistered first, so at most one is registered and onChanged
        // is never called twice for one broadcast.
        stopWatchingUnlock()
        val receiver = object : BroadcastReceiver() {
            // All three actions trigger the same callback, and the intent is not inspected.
            override fun onReceive(context: Context, intent: Intent) = onChanged()
        }
        unlockReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun release() {
        stopWatchingUnlock()
    }

    private fun stopWatchingUnlock() {
        val receiver = unlockReceiver ?: return
        // The field is cleared before unregistering, and a failing unregister is swallowed, so
        // repeated calls do nothing.
        unlockReceiver = null
        runCatching { activity.unregisterReceiver(receiver) }
    }

    fun showIncomingAlert(peerLabel: String) {
        // The alert is posted only when at least one of the two settings is on.
        if (!CallUx.settings.lockScreen && !CallUx.settings.callStyleNotifications) return

        val nm = activity.getSystemService(NotificationManager::class.java) ?: return
        // Strings are resolved in the app language each time the alert is posted.
        val l = AppLanguage.localized(activity)
        // The channel is created on every post. For an existing ID, Android updates only its name
        // and description, which keeps them in the current app language.
        val channel = NotificationChannel(
            CHANNEL_ID,
            l.getString(R.string.incoming_call_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = l.getString(R.string.incoming_call_channel_description)
            // The channel itself plays no sound.
            setSound(null, null)
        }
        nm.createNotificationChannel(channel)

        val openApp = Intent(activity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The fixed request code and FLAG_UPDATE_CURRENT make each post reuse one PendingIntent
        // that opens MainActivity.
        val pendingOpen = PendingIntent.getActivity(
            activity,
            REQUEST_CODE,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val fullScreenAllowed = FullScreenIntentAccess.canUse(activity)
        val revealName = NotificationPrivacy.showPeerNames(activity)
        val builder = NotificationCompat.Builder(l, CHANNEL_ID)
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(l.getString(R.string.incoming_encrypted_call_title))
            .setContentText(
                NotificationPrivacy.incomingCallText(peerLabel, l.getString(R.string.notification_hidden_caller)),
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(pendingOpen)
            .setFullScreenIntent(pendingOpen, true)

        // Call style swaps in an incoming-call style whose person name falls back to the
        // hidden-name string.
        val alert = if (CallUx.settings.callStyleNotifications) {
            val hiddenName = l.getString(R.string.call_name_hidden_locked)
            builder.setStyle(
                CallNotificationActions.incomingStyle(
                    activity,
                    CallNotificationActions.personName(peerLabel, hiddenName),
                ),
            )
        } else {
            builder
        }

        val notification = NotificationPrivacy
            .apply(
                alert,
                activity,
                CHANNEL_ID,
                NotificationKind.INCOMING_CALL,
                R.drawable.salve_notification_mark,
                revealName,
            )
            .build()

        runCatching { nm.notify(NOTIFICATION_ID, notification) }
            .onSuccess {
                // The flag is set only after notify succeeds, so cancelIncomingAlert ignores
                // alerts that failed to post.
                alertPosted = true
                // Reported only when the activity is not in the foreground.
                val resumed = (activity as? LifecycleOwner)
                    ?.lifecycle
                    ?.currentState
                    ?.isAtLeast(Lifecycle.State.RESUMED) == true
                if (!resumed) {
                    IncomingUiWatch.shared.onFullScreenIntentPosted()
                }
            }
            .onFailure {
                // A failed alert is logged, not rethrown.
                Log.w("BluetoothVideo", "Incoming call alert could not be posted", it)
            }
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK call_lock_screen: alert=posted | callStyle=${CallUx.settings.callStyleNotifications} | fullScreenAllowed=$fullScreenAllowed | notificationsEnabled=${nm.areNotificationsEnabled()}",
            )
        }
    }

    fun cancelIncomingAlert() {
        // The flag is cleared first, so a second call returns at once.
        if (!alertPosted) return
        alertPosted = false
        IncomingUiWatch.shared.cancel()
        activity.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    private companion object {
        const val CHANNEL_ID = "incoming_private_calls"
        const val NOTIFICATION_ID = 1002
        const val REQUEST_CODE = 2
    }
}
