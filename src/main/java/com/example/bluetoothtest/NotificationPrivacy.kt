package com.example.bluetoothtest

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

/** Picks the lock-screen face of notifications and drives their channel visibility. */
object NotificationPrivacy {

    /**
     * Absent key reads as false, so peer names stay off the lock screen until the user opts in.
     */
    const val KEY_PEER_NAMES = "lock_screen_peer_names"
    /**
     * A 50-character name keeps its first 40, then is trimmed again so the cut never ends in a
     * space.
     */
    const val MAX_PEER_NAME_CHARS = 40
    const val PREFS = "notification_privacy"

    /**
     * Debug-build override for whether peer names may appear on the lock screen;
     * always null outside debug builds, where the stored preference decides.
     */
    @Volatile
    var debugPeerNames: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }

    /**
     * The debug override, when set, wins over the stored preference.
     */
    fun showPeerNames(context: Context): Boolean =
        debugPeerNames ?: context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PEER_NAMES, false)

    /**
     * apply() updates the in-memory preferences at once, so showPeerNames sees the new value
     * before the disk write finishes.
     */
    fun setShowPeerNames(context: Context, show: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PEER_NAMES, show)
            .apply()
    }

    /** The channel visibility for [kind]. */
    fun visibility(kind: NotificationKind, peerNamesOptIn: Boolean): Int = when (kind) {
        // Audio notifications stay private whatever the opt-in says.
        NotificationKind.AUDIO_LISTEN,
        NotificationKind.AUDIO_BROADCAST -> NotificationCompat.VISIBILITY_PRIVATE
        // With the opt-in, the full notification, peer name included, shows on the lock screen.
        NotificationKind.SESSION,
        NotificationKind.INCOMING_CALL,
        NotificationKind.MISSED_CALL ->
            if (peerNamesOptIn) NotificationCompat.VISIBILITY_PUBLIC
            else NotificationCompat.VISIBILITY_PRIVATE
        // Without the opt-in a message is hidden from the lock screen entirely.
        NotificationKind.MESSAGE ->
            if (peerNamesOptIn) NotificationCompat.VISIBILITY_PRIVATE
            else NotificationCompat.VISIBILITY_SECRET
    }

    /** The incoming-call text: the trimmed peer label, else [hiddenPeerText]. */
    fun incomingCallText(peerLabel: String?, hiddenPeerText: String): String =
        peerLabel?.trim()?.takeIf { it.isNotEmpty() } ?: hiddenPeerText

    /** Clamp a reported peer name to one trimmed
     * displayable line; null when nothing presentable remains. */
    fun sessionPeerName(raw: String?): String? = raw
        ?.filterNot { Character.isISOControl(it) }
        ?.trim()
        ?.take(MAX_PEER_NAME_CHARS)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    /** Person for the ongoing call: the sanitized peer name, else the trimmed
     * status text, else a neutral word. */
    fun ongoingPersonName(statusText: String?, peerName: String?, neutralPerson: String): String =
        sessionPeerName(peerName)
            ?: statusText?.trim()?.takeIf { it.isNotEmpty() }
            ?: neutralPerson

    /** A SESSION body: prefixed with the peer name, unless the call style is used,
     * which shows the name as the person instead. */
    fun sessionContentText(baseText: String, peerName: String?, ongoingCallStyle: Boolean): String {
        // No presentable name leaves the body unchanged.
        val name = sessionPeerName(peerName) ?: return baseText
        // For example, "Phone" and "Connected" give "Phone · Connected".
        return if (ongoingCallStyle) baseText else "$name · $baseText"
    }

    /** The redacted lock-screen text for [kind]. */
    @StringRes
    fun publicTextResource(kind: NotificationKind): Int = when (kind) {
        NotificationKind.AUDIO_LISTEN -> R.string.audio_live_notification_listening
        NotificationKind.AUDIO_BROADCAST -> R.string.audio_live_notification_broadcasting
        NotificationKind.SESSION -> R.string.notification_public_session
        NotificationKind.INCOMING_CALL -> R.string.notification_public_incoming_call
        NotificationKind.MISSED_CALL -> R.string.missed_call_title
        NotificationKind.MESSAGE -> R.string.mv2_ui_notify_new_message
    }

    /** Wire the lock-screen face and visibility for [kind] onto [builder]. */
    fun apply(
        builder: NotificationCompat.Builder,
        context: Context,
        channelId: String,
        kind: NotificationKind,
        smallIcon: Int,
        peerNamesOptIn: Boolean,
    ): NotificationCompat.Builder {
        // Build the public twin with a context wrapped in the app's language so the
        // redaction shows in the chosen locale, not the device default.
        val localizedContext = AppLanguage.localized(context)
        // The public twin carries only the app name and a fixed text, never a peer name.
        val publicVersion = NotificationCompat.Builder(localizedContext, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(localizedContext.getString(R.string.app_name))
            .setContentText(localizedContext.getString(publicTextResource(kind)))
            .build()
        // PRIVATE shows this public twin on the lock screen, PUBLIC the full notification, SECRET
        // nothing.
        return builder
            .setVisibility(visibility(kind, peerNamesOptIn))
            .setPublicVersion(publicVersion)
    }
}
