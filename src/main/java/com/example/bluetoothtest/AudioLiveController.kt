/*
 * Runs two overlay screens inflated over the activity's content root: an audio-only broadcast
 * screen and a screen for listening to someone else's audio-only offer. For broadcasting, onGoLive
 * leads through a choice sheet and a one-time disclosure to openBroadcastScreen. onStart then
 * prepares an AudioLiveSource on a worker thread, and the broadcaster callbacks, a once-a-second
 * tick and onStopped keep the screen, timer and reminder policy in step. For listening, onJoin
 * opens the screen, the onListen callbacks drive a ListenPhase state machine, and an
 * AudioLiveFocusPolicy decides the output mute and when to leave. Both sides share one
 * notification-action receiver, which stays registered while either mode or listening is true.
 * Worker threads, focus changes and the receiver hand their work back through the main-looper
 * handler before touching controller state.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlin.concurrent.thread

/**
 * The audio broadcast screen and the audio listen screen.
 *
 * It owns the source engine while broadcasting, inflates its own screens over the
 * content root, and drives the listener side (focus, mute, block and report).
 * Entry points check [AudioLiveFeatures.enabled].
 */
class AudioLiveController(
    private val activity: AppCompatActivity,
    private val host: Host,
) {
    /** Callbacks into the owning screen. */
    interface Host {
        /**
         * Holds the last Go Live choice, the disclosure flag and the saved preset under the
         * companion object's keys.
         */
        val preferences: SharedPreferences

        /**
         * When this returns false, the broadcast title row is hidden and onStart uses an empty
         * title, so armAudioBroadcast receives null.
         */
        fun namesAndTitlesOn(): Boolean
        fun hasMicrophonePermission(): Boolean
        /**
         * onStart passes itself as onGranted, so the start is retried once permission arrives;
         * nothing here reacts to a denial.
         */
        fun requestMicrophonePermission(onGranted: () -> Unit)
        /**
         * onJoin maps the result to a route string: 0 picks the direct text, 1 the single-relay
         * text, and any other count the general text with the count filled in.
         */
        fun relayCount(routeCost: Int): Int

        /** Show the video Go Live flow. */
        fun showVideoGoLive()

        /** Arms an audio-only broadcast with the optional title. */
        fun armAudioBroadcast(title: String?)

        /** Enter audio broadcast mode. */
        fun enterAudioBroadcastScreen()

        /**
         * Called by onStopped and by onBack in SETUP, in both cases after the broadcast overlay
         * has been removed.
         */
        fun leaveToLive()

        /** Stop the audio broadcast with the given message. */
        fun stopBroadcast(message: String)

        /**
         * Every listen-side exit in this class calls this rather than endListening directly: back,
         * stop, block, report, focus loss, a hidden or blocked sender, and the notification stop
         * action.
         */
        fun leaveListening()

        /**
         * Only consulted through debugReferenceFile, and only when BuildConfig.DEBUG is true.
         */
        fun debugReferenceAudioFile(): File?

        /** Pause/resume toggle. */
        fun togglePause()

        /**
         * render reads this on every pass. A paused stream dims and disables the mute button and
         * zeroes the level meter.
         */
        fun streamPaused(): Boolean

        /** Switch the running audio broadcast over to video. */
        fun switchToVideo()

        /** Mute or unmute received audio output. */
        fun setReceiverMuted(muted: Boolean)
    }

    /**
     * Callbacks from the prepare thread, the notification receiver, the media session and audio
     * focus are all posted here, as are both one-second tickers.
     */
    private val main = Handler(Looper.getMainLooper())

    /** True while the audio broadcast screen is up. */
    var mode = false
        /**
         * Set true by openBroadcastScreen and cleared by onStopped or by onBack in SETUP. It gates
         * fail, tick, the receiver's routing and the receiver's unregistering.
         */
        private set

    /**
     * Non-null only between a successful prepare that lands while the screen is still STARTING and
     * the next onStopped.
     */
    var source: AudioLiveSource? = null
        private set
    /**
     * Created with the live start time and fed listener counts and user presence. tick asks it
     * each second whether to remind or stop.
     */
    private var reminder: AudioLiveReminderPolicy? = null

    /** Notification mute/stop actions, live only while a broadcast or listen is up. */
    private var actionReceiver: android.content.BroadcastReceiver? = null

    /**
     * Idempotent: while a receiver is registered a second call returns at once, so the broadcast
     * and listen sides can both call it.
     */
    private fun registerNotificationActions() {
        if (actionReceiver != null) return
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only intents carrying this app's token may mute or stop.
                val token = intent.getStringExtra("com.example.bluetoothtest.extra.AUDIO_LIVE_TOKEN")
                if (!AudioLiveNotification.isAuthentic(token)) return
                // Posting moves handling onto the main thread, where mode and listening are read
                // and changed.
                main.post {
                    when (intent.action) {
                        "com.example.bluetoothtest.action.AUDIO_LIVE_MUTE" -> when {
                            // mode is checked before listening, so the broadcast takes the action
                            // whenever both flags are set.
                            mode -> toggleMute()
                            listening -> toggleListenMute()
                        }
                        "com.example.bluetoothtest.action.AUDIO_LIVE_STOP" -> when {
                            mode -> host.stopBroadcast("Stopped.")
                            listening -> host.leaveListening()
                        }
                    }
                }
            }
        }
        actionReceiver = receiver
        val filter = android.content.IntentFilter().apply {
            addAction("com.example.bluetoothtest.action.AUDIO_LIVE_MUTE")
            addAction("com.example.bluetoothtest.action.AUDIO_LIVE_STOP")
        }
        // Registered as not exported, so other apps cannot deliver to it; the token check above is
        // a further condition on every intent.
        androidx.core.content.ContextCompat.registerReceiver(
            activity,
            receiver,
            filter,
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Returns early while either session is still up, so ending one side keeps the receiver for
     * the other. runCatching absorbs a failing unregister, and the field is cleared either way.
     */
    private fun unregisterNotificationActions() {
        if (mode || listening) return
        actionReceiver?.let { runCatching { activity.unregisterReceiver(it) } }
        actionReceiver = null
    }

    /**
     * Moves SETUP → STARTING when onStart begins, then STARTING → LIVE when prepare succeeds on
     * the current generation. onStopped returns it to SETUP.
     */
    private var phase = Phase.SETUP
    /**
     * The chosen quality preset id. 2 is the fallback and is paired with the voice segment.
     */
    private var preset = 2
    /**
     * Incremented on each start attempt. A prepare result whose generation no longer matches is
     * treated as stale and its source is stopped.
     */
    private var startGeneration = 0

    /**
     * Starts disabled and is enabled only while the broadcast overlay is shown. Both onStopped and
     * onBack in SETUP turn it off again.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = onBack()
    }

    /**
     * addCallback with the activity as owner ties the callback to the activity's lifecycle, so it
     * is dropped when the activity is destroyed.
     */
    init {
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        // Returning to the app counts as the user being present and clears the reminder.
        activity.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            // Runs on every resume, even with no broadcast. reminder is then null, but
            // cancelReminder still clears any leftover reminder notification.
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                reminder?.onUserPresent(android.os.SystemClock.elapsedRealtime())
                cancelReminder()
            }
        })
    }

    /**
     * Uses the same notification id that postReminder posts under. runCatching ignores failures
     * from the notification service.
     */
    private fun cancelReminder() {
        runCatching {
            activity.getSystemService(android.app.NotificationManager::class.java)
                ?.cancel(1004)
        }
    }

    /**
     * The inflated broadcast overlay, or null when closed. render, renderTimer and renderLevel all
     * return early on null, so late callbacks draw nothing.
     */
    private var root: View? = null
    private var muted = false
    /**
     * The last count from onListenersChanged. It is reset to 0 each time the screen opens and is
     * used as the format argument of the status string.
     */
    private var listeners = 0
    /**
     * elapsedRealtime taken when prepare succeeds. It is the zero point for the timer and for the
     * reminder policy.
     */
    private var liveSinceMs = 0L

    private enum class Phase { SETUP, STARTING, LIVE }

    // Debug auto-start overrides, used when the screen opens and cleared on stop.
    private var debugPreset: Int? = null
    private var debugTitle: String? = null

    /** Debug-only auto-start of an audio broadcast from a test request. */
    fun debugAutoStart(request: AudioLiveAutoStart.Request) {
        // Release builds ignore auto-start requests entirely.
        if (!BuildConfig.DEBUG) return
        if (!AudioLiveFeatures.enabled) {
            AudioLiveLog.info("BENCHMARK audio_live_autostart: result=feature_off | hint=add test_audio_live=true")
            return
        }
        // Refuses to start while a broadcast or a listen is already up, and logs the result.
        if (mode || listening) {
            AudioLiveLog.info("BENCHMARK audio_live_autostart: result=busy")
            return
        }
        debugPreset = request.preset
        debugTitle = request.title
        AudioLiveLog.info(
            "BENCHMARK audio_live_autostart: result=starting | preset=${request.preset}" +
                " | title=${request.title != null}" +
                " | disclosureSkipped=${!host.preferences.getBoolean(PREF_DISCLOSED, false)}",
        )
        // openBroadcastScreen reads debugPreset and debugTitle for the preset and the title field.
        // onStopped clears them again.
        openBroadcastScreen()
        // Start on the next main-loop pass, after the screen is up.
        main.post { onStart() }
    }

    /** Debug: set mute for whichever audio session is up. Returns false when
     * no audio session is up. */
    fun debugSetMuted(wantMuted: Boolean): Boolean {
        // Acts on the broadcast only once it is LIVE with a source. A broadcast still in SETUP or
        // STARTING falls through to the listen check.
        if (mode && source != null && phase == Phase.LIVE) {
            // Toggles only when the state differs, so repeating a request with the same value
            // changes nothing.
            if (muted != wantMuted) toggleMute()
            return true
        }
        if (listening) {
            if (listenMuted != wantMuted) toggleListenMute()
            return true
        }
        return false
    }

    // ---- Go Live choice sheet ----

    /**
     * Go Live entry point. With audio disabled this goes straight to video Go
     * Live; otherwise a sheet offers video or audio, highlighting the last
     * remembered choice.
     */
    fun onGoLive() {
        // With the feature off, no sheet is shown and no choice is stored.
        if (!AudioLiveFeatures.enabled) {
            host.showVideoGoLive()
            return
        }
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_go_live_choice, null)
        val video = view.findViewById<MaterialButton>(R.id.goLiveChoiceVideo)
        val audio = view.findViewById<MaterialButton>(R.id.goLiveChoiceAudio)

        // Defaults to video. Any stored value other than "audio" highlights the video button, so
        // an unset preference highlights video.
        val last = host.preferences.getString(PREF_LAST_CHOICE, CHOICE_VIDEO)
        highlight(video, last != CHOICE_AUDIO)
        highlight(audio, last == CHOICE_AUDIO)

        video.setOnClickListener {
            // The choice is saved before the action runs, so picking audio is remembered even if
            // the disclosure is then cancelled.
            host.preferences.edit().putString(PREF_LAST_CHOICE, CHOICE_VIDEO).apply()
            sheet.dismiss()
            host.showVideoGoLive()
        }
        audio.setOnClickListener {
            host.preferences.edit().putString(PREF_LAST_CHOICE, CHOICE_AUDIO).apply()
            sheet.dismiss()
            confirmDisclosureThen { openBroadcastScreen() }
        }
        sheet.setContentView(view)
        sheet.show()
    }

    /**
     * Selected buttons get the accent background with on_accent text and icon. Others get
     * surface_raised with text_primary.
     */
    private fun highlight(button: MaterialButton, selected: Boolean) {
        val context = button.context
        button.backgroundTintList = android.content.res.ColorStateList.valueOf(
            ContextCompat.getColor(context, if (selected) R.color.accent else R.color.surface_raised),
        )
        val content = ContextCompat.getColor(
            context,
            if (selected) R.color.on_accent else R.color.text_primary,
        )
        button.setTextColor(content)
        button.iconTint = android.content.res.ColorStateList.valueOf(content)
    }

    /** Shows the audio disclosure once; after it has been confirmed, [proceed]
     * runs directly. */
    private fun confirmDisclosureThen(proceed: () -> Unit) {
        // Once the flag is stored, proceed runs synchronously with no dialog.
        if (host.preferences.getBoolean(PREF_DISCLOSED, false)) {
            proceed()
            return
        }
        // Cancelling leaves the flag unset and does not run proceed, so the dialog appears again
        // on the next audio choice.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.audio_live_disclosure_title)
            .setMessage(R.string.audio_live_disclosure_message)
            .setPositiveButton(R.string.audio_live_disclosure_confirm) { _, _ ->
                host.preferences.edit().putBoolean(PREF_DISCLOSED, true).apply()
                proceed()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    // ---- audio broadcast screen ----

    /** Build and show the audio broadcast screen. */
    private fun openBroadcastScreen() {
        // Guards against opening a second overlay while one is already up.
        if (mode) return
        mode = true
        phase = Phase.SETUP
        listeners = 0
        muted = false
        // debugPreset is used as given when set. Otherwise a saved preset that fails
        // AudioLive.isValidPreset turns into null, and both that case and a missing preference
        // fall back to 2.
        preset = (debugPreset ?: host.preferences.getInt(
            PREF_PRESET,
            2,
        ).takeIf { AudioLive.isValidPreset(it) })
            ?: 2
        // The host switches into audio broadcast mode before the overlay is inflated and wired.
        host.enterAudioBroadcastScreen()

        // The overlay is added to the activity's content root so it draws above the existing
        // views. onStopped or onBack removes it.
        val container = activity.findViewById<ViewGroup>(android.R.id.content)
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.screen_audio_broadcast, container, false)
        container.addView(view)
        root = view
        backCallback.isEnabled = true

        view.findViewById<ImageButton>(R.id.audioBackButton).setOnClickListener { onBack() }

        // The title row is only shown when names and titles are on.
        view.findViewById<View>(R.id.audioTitleGroup).visibility =
            if (host.namesAndTitlesOn()) View.VISIBLE else View.GONE
        // The prefill comes from the debug title first, then the local stream title, then an empty
        // field.
        view.findViewById<EditText>(R.id.audioTitleInput).setText(debugTitle ?: PeerLabelFeature.localStreamTitle ?: "")

        // Pairs each preset id with its segment view. renderQuality uses the same pairs to draw
        // the selection.
        val qualityViews = listOf(
            2 to R.id.audioQualityVoice,
            1 to R.id.audioQualityLow,
            3 to R.id.audioQualityMusic,
        )
        qualityViews.forEach { (presetId, viewId) ->
            view.findViewById<TextView>(viewId).setOnClickListener {
                // Presets can be changed only in SETUP. After Start, taps on the segments are
                // ignored.
                if (phase != Phase.SETUP) return@setOnClickListener
                preset = presetId
                // Saved right away, so the next time the screen opens it uses this preset.
                host.preferences.edit().putInt(PREF_PRESET, presetId).apply()
                renderQuality(view)
            }
        }
        view.findViewById<MaterialButton>(R.id.audioStartButton).setOnClickListener { onStart() }
        view.findViewById<MaterialButton>(R.id.audioMuteButton).setOnClickListener { toggleMute() }
        view.findViewById<MaterialButton>(R.id.audioPauseButton).setOnClickListener { host.togglePause() }
        view.findViewById<MaterialButton>(R.id.audioStopButton).setOnClickListener { host.stopBroadcast("Stopped.") }
        // Ignored unless LIVE, so it cannot switch a broadcast that is not yet on air.
        view.findViewById<MaterialButton>(R.id.audioSwitchToVideoButton).setOnClickListener {
            if (phase != Phase.LIVE) return@setOnClickListener
            // Remember video as the next default Go Live choice.
            host.preferences.edit().putString(PREF_LAST_CHOICE, CHOICE_VIDEO).apply()
            host.switchToVideo()
        }
        // The first render draws the SETUP layout: setup group, enabled Start button and no live
        // controls.
        render()
    }

    /** Refresh the preset row and the bitrate note. */
    private fun renderQuality(view: View) {
        // Draws the selected segment with the selected drawable and black text; the others have no
        // background and use secondary text.
        val options = listOf(
            2 to R.id.audioQualityVoice,
            1 to R.id.audioQualityLow,
            3 to R.id.audioQualityMusic,
        )
        options.forEach { (presetId, viewId) ->
            val segment = view.findViewById<TextView>(viewId)
            val selected = presetId == preset
            segment.setBackgroundResource(if (selected) R.drawable.segment_selected else 0)
            segment.setTextColor(
                ContextCompat.getColor(activity, if (selected) R.color.black else R.color.text_secondary),
            )
            segment.isSelected = selected
        }
        // Preset 1 labels as low, 3 as music, and any other value as voice.
        val label = when (preset) {
            1 -> R.string.audio_live_quality_low
            3 -> R.string.audio_live_quality_music
            else -> R.string.audio_live_quality_voice
        }
        // The note reports the estimated wire kbps for the chosen preset.
        val wireKbps = MeshBandwidthEstimator.audioLiveWireKbps(
            AudioLive.presetKbps(preset),
            10,
        ).let { Math.round(it).toInt() }
        view.findViewById<TextView>(R.id.audioQualityDetail).text =
            activity.getString(R.string.audio_live_quality_detail, activity.getString(label), wireKbps)
    }

    private fun onStart() {
        // Only a start from SETUP proceeds, so double taps and a permission grant arriving after a
        // start do nothing.
        if (phase != Phase.SETUP) return
        if (!host.hasMicrophonePermission()) {
            // Phase stays SETUP while waiting, so the retried onStart passes the guard above.
            host.requestMicrophonePermission { onStart() }
            return
        }
        // Switching to STARTING and rendering before the worker starts disables the Start button
        // and shows the starting status while the source prepares.
        phase = Phase.STARTING
        render()
        val view = root ?: return
        // With titles off the title is empty. Otherwise the field is trimmed, and a blank result
        // becomes a null label.
        val title = if (host.namesAndTitlesOn()) {
            view.findViewById<EditText>(R.id.audioTitleInput).text?.toString()?.trim().orEmpty()
        } else ""
        // If LabelText.normalize throws, the label becomes null and the broadcast is armed without
        // a title.
        val label = title.takeIf { it.isNotEmpty() }
            ?.let { runCatching { LabelText.normalize(LabelKind.STREAM_TITLE, it) }.getOrNull() }

        // Captured on the main thread before the worker starts, so the worker never reads
        // controller fields.
        val requestedPreset = preset
        val generation = ++startGeneration
        thread(name = "AudioLivePrepare") {
            // A failure while preparing the source ends in the failure path
            // below instead of crashing the start.
            val prepare = runCatching {
                AudioLiveSource.prepare(
                    requestedPreset,
                    { rms -> main.post { renderLevel(rms) } },
                    { message -> main.post { fail(message) } },
                    debugReferenceFile(),
                )
            }
            main.post {
                // onStopped sets mode false and phase back to SETUP, so a prepare that finishes
                // after the screen closed lands here. Stopping the prepared source keeps it from
                // running with nothing holding it. The generation check also catches a screen that
                // was closed and reopened while the old prepare was still running.
                if (!mode || phase != Phase.STARTING || generation != startGeneration) {
                    prepare.getOrNull()?.stop() // screen left while preparing
                    return@post
                }
                // Order matters here: source and start time are set before the reminder policy
                // uses them, and the receiver is registered before LIVE is rendered, so
                // notification actions work as soon as controls appear.
                prepare.onSuccess { prepared ->
                    source = prepared
                    liveSinceMs = SystemClock.elapsedRealtime()
                    reminder = AudioLiveReminderPolicy(liveSinceMs)
                    registerNotificationActions()
                    phase = Phase.LIVE
                    host.armAudioBroadcast(label)
                    render()
                    main.post(tick) // starts the timer and reminder cadence
                }.onFailure { error ->
                    AudioLiveLog.failure("prepare", error)
                    // Falls back to the exception's simple class name when it has no message.
                    fail("Audio broadcast could not start: ${error.message ?: error.javaClass.simpleName}")
                }
            }
        }
    }

    /** The reference audio file for prepare — debug builds only. */
    private fun debugReferenceFile(): File? =
        if (BuildConfig.DEBUG) host.debugReferenceAudioFile() else null

    /**
     * No-op without a source or outside LIVE. Otherwise it flips the flag, forwards mute or unmute
     * to the source, and redraws the button and status.
     */
    private fun toggleMute() {
        val active = source ?: return
        if (phase != Phase.LIVE) return
        muted = !muted
        if (muted) active.mute() else active.unmute()
        render()
    }

    // ---- broadcaster callbacks ----

    /** A listener's transport is ready; attach the source to it. */
    internal fun onListenerReady(broadcaster: BluetoothVideoBroadcaster) {
        // A listener that becomes ready before prepare has produced a source is not attached here,
        // because source is still null.
        source?.attach(broadcaster as AudioLiveSink)
        render()
    }

    /** No listeners remain; detach the source from the transport. */
    fun onAllListenersGone() {
        source?.detach()
        render()
    }

    /** The current listener count. */
    fun onListenersChanged(count: Int) {
        // The reminder policy receives each count with a timestamp, alongside the presence updates
        // from onResume.
        listeners = count
        reminder?.onListeners(count, SystemClock.elapsedRealtime())
        render()
    }

    /** The broadcast was paused or resumed. */
    fun onPauseChanged(paused: Boolean) {
        val active = source
        // Pause state is forwarded to the source when there is one. render reads the paused state
        // from the host.
        if (paused) active?.pause() else active?.resume()
        render()
    }

    /** The service's effective foreground types; tells the source whether the
     * microphone type is held. */
    fun onForegroundTypes(effectiveTypes: Int) {
        // A bit test on the mask: the result is true whenever the microphone foreground-service
        // type bit is set among the effective types.
        val micForeground = (effectiveTypes and
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0
        source?.onMicrophoneServiceChanged(micForeground)
    }

    /**
     * The audio broadcast closed. Stops the source, removes the screen, returns
     * to Live, and shows the reason unless it was a plain stop. A second call is
     * a no-op.
     */
    fun onStopped(message: String) {
        // The mode check makes repeated calls harmless, including a fail arriving after a plain
        // stop.
        if (!mode) return
        mode = false
        phase = Phase.SETUP
        // Removing tick first keeps a pending run from rendering or re-arming the reminder after
        // teardown.
        main.removeCallbacks(tick)
        // The source is stopped before the reference is dropped, so it does not keep running
        // unowned.
        source?.stop()
        source = null
        backCallback.isEnabled = false
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
        reminder = null
        // Clearing the debug overrides makes the next manual open use the saved preset and title
        // again.
        debugPreset = null
        debugTitle = null
        cancelReminder()
        // mode is already false here, so the receiver is unregistered unless a listen is still up.
        unregisterNotificationActions()
        host.leaveToLive()
        // "Stopped." is the plain-stop message used by the stop button, back and the notification
        // action. Any other message, such as a failure or a reminder stop, is shown in a dialog.
        if (message != "Stopped.") {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.audio_live_stopped_title)
                .setMessage(message)
                .setPositiveButton(R.string.audio_live_ok, null)
                .show()
        }
    }

    /** A failure while on air stops the broadcast with the given message. */
    private fun fail(message: String) {
        // Ignored once mode is false, which covers source error callbacks posted after the screen
        // has closed.
        if (!mode) return
        host.stopBroadcast(message)
    }

    // ---- internals ----

    private fun onBack() {
        // In SETUP nothing is on air, so the overlay is closed locally. In STARTING and LIVE, back
        // goes through host.stopBroadcast with the plain-stop message.
        when (phase) {
            Phase.SETUP -> {
                mode = false
                backCallback.isEnabled = false
                root?.let { (it.parent as? ViewGroup)?.removeView(it) }
                root = null
                host.leaveToLive()
            }
            Phase.STARTING, Phase.LIVE -> host.stopBroadcast("Stopped.")
        }
    }

    /**
     * Reposts itself every 1000 ms while the broadcast is up and LIVE. Returning without reposting
     * is how it stops.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!mode || phase != Phase.LIVE) return
            renderTimer()
            // REMIND posts the notification and keeps ticking. STOP stops the broadcast with the
            // reminder message and ends the loop. A null reminder or any other action just keeps
            // ticking.
            when (reminder?.decide(android.os.SystemClock.elapsedRealtime())) {
                AudioLiveReminderPolicy.Action.REMIND -> postReminder()
                AudioLiveReminderPolicy.Action.STOP -> {
                    host.stopBroadcast(
                        activity.getString(R.string.audio_live_reminder_stopped),
                    )
                    return
                }
                else -> Unit
            }
            main.postDelayed(this, 1000)
        }
    }

    /** Posts the idle reminder notification with a stop action. */
    private fun postReminder() {
        // If the notification service is unavailable, no reminder is posted.
        val manager = activity.getSystemService(android.app.NotificationManager::class.java) ?: return
        // The channel is created on every reminder; NotificationManager accepts repeated creation
        // of the same channel id.
        manager.createNotificationChannel(
            android.app.NotificationChannel(
                "audio_live_reminder",
                activity.getString(R.string.audio_live_reminder_title),
                android.app.NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Tapping the notification brings MainActivity back single-top. The PendingIntent is
        // immutable, and FLAG_UPDATE_CURRENT refreshes any existing one.
        val open = android.app.PendingIntent.getActivity(
            activity,
            0,
            Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = androidx.core.app.NotificationCompat.Builder(activity, "audio_live_reminder")
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(activity.getString(R.string.audio_live_reminder_title))
            .setContentText(activity.getString(R.string.audio_live_reminder_text))
            .setContentIntent(open)
            .setAutoCancel(true)
        builder.addAction(
            0,
            activity.getString(R.string.audio_live_notification_stop),
            AudioLiveNotification.stopIntent(activity),
        )
        val notification = NotificationPrivacy
            .apply(
                builder,
                activity,
                "audio_live_reminder",
                NotificationKind.AUDIO_BROADCAST,
                R.drawable.salve_notification_mark,
                false,
            )
            .build()
        // Posted under the same id that cancelReminder clears, so a new reminder replaces the old
        // one and resuming or stopping removes it.
        runCatching { manager.notify(1004, notification) }
    }

    /**
     * Derives every visibility from phase. The setup group and Start button show outside LIVE, and
     * the controls, badge, timer and switch button show only in LIVE.
     */
    private fun render() {
        val view = root ?: return
        val live = phase == Phase.LIVE
        view.findViewById<View>(R.id.audioSetupGroup).visibility = if (live) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.audioStartButton).visibility = if (live) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.audioStartButton).isEnabled = phase == Phase.SETUP
        view.findViewById<View>(R.id.audioControls).visibility = if (live) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.audioSwitchToVideoButton).visibility =
            if (live) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.audioLiveBadge).visibility = if (live) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.audioTimer).visibility = if (live) View.VISIBLE else View.GONE
        // The note is visible in SETUP and LIVE and hidden during STARTING.
        view.findViewById<TextView>(R.id.audioNoteText).visibility =
            if (live || phase == Phase.SETUP) View.VISIBLE else View.GONE
        renderQuality(view)

        val paused = host.streamPaused()
        // The first matching condition wins: starting, not live, paused, muted, no listeners, then
        // the count. For example, live, unpaused and unmuted with 3 listeners picks the listeners
        // string formatted with 3.
        val statusRes = when {
            phase == Phase.STARTING -> R.string.audio_live_status_starting
            !live -> R.string.audio_live_status_ready
            paused -> R.string.audio_live_status_paused
            muted -> R.string.audio_live_status_muted
            listeners == 0 -> R.string.audio_live_status_waiting
            else -> R.string.audio_live_status_listeners
        }
        view.findViewById<TextView>(R.id.audioStatusText).text =
            activity.getString(statusRes, listeners)

        val muteButton = view.findViewById<MaterialButton>(R.id.audioMuteButton)
        muteButton.setIconResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic)
        // While paused, the mute button is dimmed to half alpha and disabled.
        muteButton.alpha = if (paused) 0.5f else 1f
        muteButton.isEnabled = !paused
        view.findViewById<TextView>(R.id.audioMuteLabel)
            .setText(if (muted) R.string.audio_live_unmute else R.string.audio_live_mute)
        val pauseButton = view.findViewById<MaterialButton>(R.id.audioPauseButton)
        pauseButton.setIconResource(if (paused) R.drawable.ic_play else R.drawable.ic_pause)
        view.findViewById<TextView>(R.id.audioPauseLabel)
            .setText(if (paused) R.string.live_control_resume else R.string.live_control_pause)
        // Zeroes the meter while paused, since level callbacks may not bring it down on their own.
        if (paused) renderLevel(0f)
        renderTimer()
    }

    private fun renderTimer() {
        val view = root ?: return
        if (phase != Phase.LIVE) return
        // Elapsed whole seconds since going live, clamped at 0. For example, 125 s shows as 2:05,
        // and 3725 s switches to the hour form as 1:02:05.
        val seconds = ((SystemClock.elapsedRealtime() - liveSinceMs) / 1000L).coerceAtLeast(0L)
        view.findViewById<TextView>(R.id.audioTimer).text =
            if (seconds >= 3600) {
                "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            } else {
                "%d:%02d".format(seconds / 60, seconds % 60)
            }
    }

    private fun renderLevel(rms: Float) {
        val view = root ?: return
        val meter = view.findViewById<LinearProgressIndicator>(R.id.audioLevelMeter) ?: return
        // rms is scaled by 100 and clamped. For example, 0.37 gives 37, and any value of 1 or more
        // gives 100.
        val percent = (rms *100f).toInt().coerceIn(0, 100)
        meter.setProgressCompat(percent, false)
    }

    // ====================================================================
    // Receiver-side listen mode: a state badge, level meter, mute and leave.
    // ====================================================================

    var listening = false
        private set

    private enum class ListenPhase { CONNECTING, LIVE, RECONNECTING, PAUSED, ENDED }

    private var listenRoot: View? = null
    private var listenPhase = ListenPhase.CONNECTING
    private var listenStartedMs = 0L
    private var listenMuted = false
    private var listenName = ""
    private var listenRouteText = ""
    /**
     * Derived from the stream header's auth in onListenFormat and null until then. It decides
     * whether Block and Report are shown and who they act on.
     */
    private var listenSourceFingerprint: IdentityFingerprint? = null
    /**
     * The listen back callback is added to the dispatcher only once across sessions; later
     * sessions only toggle isEnabled.
     */
    private var listenBackRegistered = false
    // The exact offer that opened this listen, so Block can hide that stream.
    private var listenOffer: DiscoveryAnnouncement? = null
    /** Logical stream token of the offer being listened to. */
    private var listenToken: Int? = null

    fun canListenTo(announcement: DiscoveryAnnouncement): Boolean =
        AudioLiveFeatures.enabled && announcement.isAudioOnlyOffer()

    /**
     * Open the listen screen for an audio-only offer, or refresh it when already
     * listening.
     */
    fun onJoin(announcement: DiscoveryAnnouncement, title: String?) {
        // The offer and token are recorded, and the previous sender's fingerprint and report
        // action cleared, before the feature check below.
        listenToken = announcement.logicalStreamToken()
        listenOffer = announcement
        listenSourceFingerprint = null
        listenRoot?.findViewById<View>(R.id.audioListenReport)?.visibility = View.GONE
        if (!canListenTo(announcement)) return
        // The route text is recomputed on every join, so a refreshed offer updates the relay count
        // shown.
        val relays = host.relayCount(announcement.routeCost)
        listenRouteText = activity.getString(
            when (relays) {
                0 -> R.string.audio_live_route_direct
                1 -> R.string.audio_live_route_via_one
                else -> R.string.audio_live_route_via
            },
            relays,
        )
        // A null title keeps the previous name. endListening resets it to empty.
        if (title != null) listenName = title

        // A first join sets up the back callback, media session, receiver and overlay. A repeat
        // join while listening only resets the phase.
        if (!listening) {
            listening = true
            listenMuted = false
            listenPhase = ListenPhase.CONNECTING
            if (!listenBackRegistered) {
                activity.onBackPressedDispatcher.addCallback(activity, listenBackCallback)
                listenBackRegistered = true
            }
            listenBackCallback.isEnabled = true
            // The media session's callback toggles listen mute.
            AudioLiveMediaSession.open(activity) {
                main.post { toggleListenMute() }
            }
            registerNotificationActions()
            val container = activity.findViewById<ViewGroup>(android.R.id.content)
            val view = LayoutInflater.from(activity)
                .inflate(R.layout.screen_audio_listen, container, false)
            container.addView(view)
            listenRoot = view
            bindListenScreen(view)
        } else if (listenPhase != ListenPhase.ENDED) {
            listenPhase = ListenPhase.CONNECTING
        }
        renderListen()
    }

    private fun bindListenScreen(view: View) {
        val reportAction = view.findViewById<View>(R.id.audioListenReport)
        reportAction.visibility = View.GONE
        reportAction.setOnClickListener {
            // Acts on the current fingerprint, and leaves the listen through the passed callback.
            CallBlockingUi.report(activity, listenSourceFingerprint, host::leaveListening)
        }
        view.findViewById<ImageButton>(R.id.audioListenBack).setOnClickListener { host.leaveListening() }
        view.findViewById<MaterialButton>(R.id.audioListenStop).setOnClickListener { host.leaveListening() }
        view.findViewById<MaterialButton>(R.id.audioListenMute).setOnClickListener { toggleListenMute() }
        view.findViewById<MaterialButton>(R.id.audioListenBlock).setOnClickListener {
            // Does nothing until a sender fingerprint is known. The block is stored on a daemon
            // thread with the application context, while hiding, the toast and leaving happen
            // right away on the main thread.
            val sender = listenSourceFingerprint ?: return@setOnClickListener
            val appContext = activity.applicationContext
            thread(isDaemon = true, name = "AudioLiveBlock") {
                BlockedPeople.block(appContext, sender)
            }
            listenOffer?.let(PersonPolicy::hideStream)
            android.widget.Toast.makeText(
                activity,
                R.string.audio_live_listen_blocked,
                android.widget.Toast.LENGTH_LONG,
            ).show()
            host.leaveListening()
        }
    }

    /**
     * The user flag is passed to the focus policy, whose verdict decides the actual output; before
     * focus starts, the flag is applied directly.
     */
    private fun toggleListenMute() {
        listenMuted = !listenMuted
        focusPolicy?.setUserMuted(listenMuted)
        applyListenOutput()
        renderListen()
    }

    fun onListenFormat(header: StreamProtocol.Header) {
        if (!listening) return
        // No audioLiveAuth in the header leaves the fingerprint null, which hides Block and Report
        // below.
        listenSourceFingerprint = header.audioLiveAuth
            ?.let { IdentityFingerprint.fromPublicKey(it.identitySpki) }
        // A sender hidden through local reporting is left silently, with the offer hidden and no
        // log.
        if (listenSourceFingerprint?.let { LocalReporting.hidden(activity, it.hex) } == true) {
            listenOffer?.let(PersonPolicy::hideStream)
            host.leaveListening()
            return
        }
        // A blocked sender is hidden and left too, but with a log line; the BENCHMARK prefix is
        // added only in debug builds.
        if (PersonPolicy.blocked(listenSourceFingerprint)) {
            listenOffer?.let(PersonPolicy::hideStream)
            android.util.Log.i(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "call_blocking: event=stream_left | kind=audio | reason=blocked_person",
            )
            host.leaveListening()
            return
        }
        // Block needs a known sender. Report also needs DebugTunables.localReporting to be on.
        listenRoot?.findViewById<View>(R.id.audioListenBlock)?.visibility =
            if (listenSourceFingerprint == null) View.GONE else View.VISIBLE
        listenRoot?.findViewById<View>(R.id.audioListenReport)?.visibility =
            if (listenSourceFingerprint == null || !com.example.bluetoothtest.DebugTunables.localReporting) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // Focus is requested only on the first format; later format headers reuse the existing
        // policy.
        if (focusPolicy == null) startFocus()
        renderListen()
    }

    /** The player started playing; moves the screen to live unless paused or ended. */
    fun onListenActive(active: Boolean) {
        if (!listening) return
        // An active player cannot pull the screen out of PAUSED or ENDED. The start time is reset
        // only when actually entering LIVE.
        if (active && listenPhase != ListenPhase.PAUSED && listenPhase != ListenPhase.ENDED) {
            if (listenPhase != ListenPhase.LIVE) listenStartedMs = android.os.SystemClock.elapsedRealtime()
            listenPhase = ListenPhase.LIVE
        }
        renderListen()
    }

    /** The stream's lifecycle state. */
    fun onListenState(state: StreamLifecycleState) {
        if (!listening) return
        // The muted and camera-off variants all count as LIVE for the listen screen.
        val next = when (state) {
            StreamLifecycleState.LIVE,
            StreamLifecycleState.LIVE_MUTED,
            StreamLifecycleState.LIVE_CAMERA_OFF,
            StreamLifecycleState.LIVE_MUTED_CAMERA_OFF,
            -> ListenPhase.LIVE
            StreamLifecycleState.PAUSED -> ListenPhase.PAUSED
            StreamLifecycleState.ENDED -> ListenPhase.ENDED
        }
        // A return to LIVE from PAUSED keeps the start time, so the timer continues across the
        // pause. Entering from CONNECTING or RECONNECTING restarts it at 0:00.
        if (next == ListenPhase.LIVE && listenPhase != ListenPhase.LIVE && listenPhase != ListenPhase.PAUSED) {
            listenStartedMs = android.os.SystemClock.elapsedRealtime()
        }
        listenPhase = next
        renderListen()
    }

    /** The connection was lost, possibly with a reconnect under way. */
    fun onListenLinkLost(reconnecting: Boolean) {
        if (!listening) return
        if (listenPhase != ListenPhase.ENDED) {
            // ENDED is final: a later link loss cannot turn it back into RECONNECTING.
            listenPhase = if (reconnecting) ListenPhase.RECONNECTING else ListenPhase.ENDED
        }
        renderListen()
    }

    fun onListenLevel(rms: Float) {
        val view = listenRoot ?: return
        val meter = view.findViewById<LinearProgressIndicator>(R.id.audioListenMeter) ?: return
        // Uses the same scaling as the broadcast meter: rms 0.5 gives 50, and values outside 0 to
        // 1 are clamped.
        meter.setProgressCompat((rms * 100).toInt().coerceIn(0, 100), false)
    }

    /** Tear the listen screen down. */
    fun endListening() {
        // The focus tick is stopped before the policy is dropped. listening is cleared before
        // unregisterNotificationActions, so the receiver goes away unless a broadcast is up.
        if (!listening) return
        listening = false
        main.removeCallbacks(focusTick)
        abandonFocus()
        focusPolicy = null
        listenBackCallback.isEnabled = false
        AudioLiveMediaSession.close()
        unregisterNotificationActions()
        listenRoot?.let { (it.parent as? ViewGroup)?.removeView(it) }
        listenRoot = null
        listenSourceFingerprint = null
        listenName = ""
    }

    private val listenBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            host.leaveListening()
        }
    }

    // ---- receive-side audio focus ----

    private var focusPolicy: AudioLiveFocusPolicy? = null
    private var focusRequest: android.media.AudioFocusRequest? = null
    /**
     * Runs every second once focus starts, and stops once the policy is null or its verdict says
     * leave.
     */
    private val focusTick = object : Runnable {
        override fun run() {
            val policy = focusPolicy ?: return
            if (policy.verdict().leave) {
                host.leaveListening()
                return
            }
            renderListenTimer()
            main.postDelayed(this, 1000L)
        }
    }

    private fun applyListenOutput() {
        // Before focus starts, the user's own mute flag decides the output.
        val muted = focusPolicy?.verdict()?.outputMuted ?: listenMuted
        host.setReceiverMuted(muted)
    }

    private fun startFocus() {
        // The policy reads elapsedRealtime as its clock and starts from the current user mute, so
        // a mute chosen before the first format carries over.
        val policy =
            AudioLiveFocusPolicy(
                android.os.SystemClock::elapsedRealtime,
            )
        policy.setUserMuted(listenMuted)
        focusPolicy = policy
        val manager = activity.getSystemService(android.media.AudioManager::class.java)
        // A permanent-gain request for media usage with speech content; changes from the system
        // arrive through the listener below.
        val request = android.media.AudioFocusRequest.Builder(
            android.media.AudioManager.AUDIOFOCUS_GAIN,
        )
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { change ->
                main.post {
                    val verdict = policy.onFocusChange(change)
                    host.setReceiverMuted(verdict.outputMuted)
                    if (verdict.leave) host.leaveListening()
                    renderListen()
                }
            }
            .build()
        focusRequest = request
        // The result of the request is not checked, and the focus tick starts either way.
        runCatching { manager.requestAudioFocus(request) }
        main.postDelayed(focusTick, 1000L)
    }

    private fun abandonFocus() {
        // The field is cleared first, so a second call finds nothing to abandon.
        val request = focusRequest ?: return
        focusRequest = null
        runCatching {
            activity.getSystemService(android.media.AudioManager::class.java)
                .abandonAudioFocusRequest(request)
        }
    }

    private fun renderListen() {
        val view = listenRoot ?: return
        view.findViewById<TextView>(R.id.audioListenName).text =
            listenName.ifBlank { activity.getString(R.string.audio_live_listen_name_default) }
        view.findViewById<TextView>(R.id.audioListenRoute).text = listenRouteText

        val live = listenPhase == ListenPhase.LIVE
        view.findViewById<TextView>(R.id.audioListenBadge).visibility =
            if (live) View.VISIBLE else View.GONE
        // The timer stays visible while PAUSED so the paused elapsed time remains on screen; the
        // LIVE badge does not.
        view.findViewById<TextView>(R.id.audioListenTimer).visibility =
            if (live || listenPhase == ListenPhase.PAUSED) View.VISIBLE else View.GONE
        val verdict = focusPolicy?.verdict()
        // The state text follows the effective output mute, including focus-driven muting, while
        // the mute button below follows only the user's choice.
        val outputMuted = verdict?.outputMuted ?: listenMuted
        view.findViewById<TextView>(R.id.audioListenState).setText(
            when (listenPhase) {
                ListenPhase.CONNECTING -> R.string.audio_live_listen_state_connecting
                ListenPhase.LIVE -> if (outputMuted) {
                    R.string.audio_live_listen_state_muted
                } else {
                    R.string.audio_live_listen_state_live
                }
                ListenPhase.RECONNECTING -> R.string.audio_live_listen_state_reconnecting
                ListenPhase.PAUSED -> R.string.audio_live_listen_state_paused
                ListenPhase.ENDED -> R.string.audio_live_listen_state_ended
            },
        )

        val muteButton = view.findViewById<MaterialButton>(R.id.audioListenMute)
        muteButton.setIconResource(if (listenMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
        view.findViewById<TextView>(R.id.audioListenMuteLabel).setText(
            if (listenMuted) R.string.audio_live_listen_unmute else R.string.audio_live_listen_mute,
        )

        // Outside LIVE the meter is zeroed, so no stale level remains while connecting, paused or
        // ended.
        if (!live) onListenLevel(0f)
        renderListenTimer()
    }

    private fun renderListenTimer() {
        val view = listenRoot ?: return
        // Updates only in LIVE or PAUSED; in other phases the timer keeps its last text and is
        // hidden by renderListen.
        if (listenPhase != ListenPhase.LIVE && listenPhase != ListenPhase.PAUSED) return
        val seconds = ((android.os.SystemClock.elapsedRealtime() - listenStartedMs) / 1000L)
            .coerceAtLeast(0)
        // Same format as the broadcast timer: 59 s shows 0:59, and 3600 s shows 1:00:00.
        view.findViewById<TextView>(R.id.audioListenTimer).text = if (seconds >= 3600) {
            "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    /**
     * Preference keys and stored values for the Go Live choice, the disclosure flag and the
     * preset, all read and written through the host's preferences.
     */
    private companion object {
        const val PREF_LAST_CHOICE = "audio_live_last_choice"
        const val CHOICE_VIDEO = "video"
        const val CHOICE_AUDIO = "audio"
        const val PREF_DISCLOSED = "audio_live_disclosed"
        const val PREF_PRESET = "audio_live_preset"
    }
}
