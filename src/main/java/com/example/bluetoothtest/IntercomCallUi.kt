/*
 * Drives the screen side of an intercom call: the voice panel, the call timer, the push-to-talk
 * button and its tone and haptic cues. startMedia builds the per-call layout, audio route policy
 * and push-to-talk state from the call type and feature switches. Local and remote video events
 * are passed to that layout state, and the views are updated only when it reports a change. Touch
 * and accessibility clicks on the button go to the onPushToTalk callback, and
 * updatePushToTalkButton redraws the button from pushToTalk. reset clears all per-call state;
 * close also frees the tone generator, which is created on first use.
 */
package com.example.bluetoothtest

import android.content.res.ColorStateList
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import java.io.Closeable

class IntercomCallUi(
    private val voicePanel: View,
    private val voicePeerText: TextView,
    private val voiceTypeText: TextView,
    private val voiceTimer: Chronometer,
    private val pushToTalkButton: Button,
    private val onPushToTalk: (Boolean, String) -> Boolean,
) : Closeable {
    private val context = voicePanel.context
    private var cue: ToneGenerator? = null

    /**
     * Null until startMedia sets up a call. While it is null, layout is null and both video
     * getters report true.
     */
    private var layoutState: CallLayoutState? = null

    val layout: CallLayout?
        get() = layoutState?.layout
    val localVideo: Boolean
        get() = layoutState?.localVideo ?: true
    val remoteVideo: Boolean
        get() = layoutState?.remoteVideo ?: true
    var routePolicy: CallAudioRoutePolicy? = null
        private set
    var pushToTalk: PushToTalkState? = null
        private set

    private var peerLabel = ""
    /**
     * Keeps the chronometer from restarting, so a second startMedia call keeps the original start
     * time.
     */
    private var timerRunning = false

    init {
        bindPushToTalkButton()
    }

    fun reset() {
        peerLabel = ""
        layoutState = null
        routePolicy = null
        pushToTalk = null
        stopTimer()
        voicePanel.isVisible = false
        pushToTalkButton.isVisible = false
        updatePushToTalkButton()
    }

    fun setPeerLabel(label: String) {
        peerLabel = label
        voicePeerText.text = label
    }

    fun showPendingVoice(incoming: Boolean) {
        voiceTypeText.setText(if (incoming) R.string.call_incoming_voice else R.string.call_outgoing)
        voiceTypeText.isVisible = true
        voicePanel.isVisible = true
    }

    fun hidePendingVoice() {
        // Once media has started, applyLayout decides whether the panel shows, so the panel is
        // hidden only before then.
        if (layoutState == null) voicePanel.isVisible = false
    }

    /** Returns whether push-to-talk starts with the microphone muted. */
    fun startMedia(callType: CallType, features: IntercomFeatureSettings): Boolean {
        // A VOICE call always gets call state; other call types get it only when voiceCalls is on.
        // For example, a VIDEO call with voiceCalls=false gets no layout, no route policy and no
        // timer.
        val inCall = features.voiceCalls || callType == CallType.VOICE
        layoutState = if (inCall) CallLayoutState(callType) else null
        routePolicy = if (inCall) CallAudioRoutePolicy(callType) else null
        // Push-to-talk does not depend on inCall; it follows only the feature switches.
        pushToTalk = if (features.pushToTalkButton) PushToTalkState(features.pttMode) else null
        pushToTalkButton.isVisible = pushToTalk != null
        if (layoutState != null && !timerRunning) {
            voiceTimer.base = SystemClock.elapsedRealtime()
            voiceTimer.start()
            timerRunning = true
        }
        applyLayout()
        updatePushToTalkButton()
        // Returns true only when push-to-talk exists and its state is muted. With no button it
        // returns false.
        return pushToTalk?.muted == true
    }

    fun onLocalVideo(on: Boolean): Boolean {
        // With no layout state this returns false and leaves the views unchanged.
        val changed = layoutState?.onLocalVideo(on) ?: false
        if (changed) {
            applyLayout()
        }
        return changed
    }

    fun onRemoteCamera(enabled: Boolean): Boolean {
        val changed = layoutState?.onRemoteCameraSignal(enabled) ?: false
        if (changed) {
            applyLayout()
        }
        return changed
    }

    fun onRemoteFrame(): Boolean {
        val changed = layoutState?.onRemoteFrame() ?: false
        if (changed) {
            applyLayout()
        }
        return changed
    }

    fun consumePeerLacksVoiceNotice(): Boolean =
        layoutState?.consumePeerLacksVoiceNotice() ?: false

    private fun applyLayout() {
        // The panel shows only for the VOICE layout. The type text is hidden because it holds the
        // incoming or outgoing label set by showPendingVoice.
        val voice = layoutState?.layout == CallLayout.VOICE
        voicePanel.isVisible = voice
        if (voice) voiceTypeText.isVisible = false
    }

    fun playCue(pressed: Boolean) {
        pushToTalkButton.performHapticFeedback(
            if (pressed) HapticFeedbackConstants.VIRTUAL_KEY
            else HapticFeedbackConstants.VIRTUAL_KEY_RELEASE
        )
        // When the debug playback gain is set, only the haptic cue runs and no tone generator is
        // created.
        if (DebugTunables.playbackGain != null) return
        // If constructing the generator throws, this cue is skipped and construction is tried
        // again on the next call.
        val tone = cue ?: runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, CUE_VOLUME) }
            .getOrNull()
            ?.also { cue = it }
            ?: return
        tone.startTone(
            if (pressed) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_ACK,
            if (pressed) PRESS_CUE_MS else RELEASE_CUE_MS,
        )
    }

    fun updatePushToTalkButton() {
        val state = pushToTalk
        val held = state?.held == true
        pushToTalkButton.setText(
            when {
                // Held takes priority, then an open microphone. Every other case, including no
                // push-to-talk state, shows the hold-to-talk text.
                held -> R.string.intercom_ptt_release
                state?.muted == false -> R.string.intercom_ptt_microphone_open
                else -> R.string.ui_hold_to_talk
            }
        )
        pushToTalkButton.contentDescription = context.getString(
            if (held) R.string.intercom_ptt_release_description
            else R.string.ui_push_to_talk_description
        )
        pushToTalkButton.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, if (held) R.color.record_red else R.color.accent)
        )
    }

    private fun bindPushToTalkButton() {
        // The listener returns true for every event, so touches never produce a click. Only
        // accessibility actions reach the click listener below.
        pushToTalkButton.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    onPushToTalk(true, "touch")
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    onPushToTalk(false, "touch")
                }
            }
            true
        }
        // An accessibility click toggles: it asks to press when not held and to release when held.
        pushToTalkButton.setOnClickListener { onPushToTalk(pushToTalk?.held != true, "accessibility") }
    }

    private fun stopTimer() {
        voiceTimer.stop()
        // Setting base to now makes the stopped chronometer read zero.
        voiceTimer.base = SystemClock.elapsedRealtime()
        timerRunning = false
    }

    override fun close() {
        reset()
        // reset runs first, so the call state is cleared before the generator is released.
        cue?.release()
        cue = null
    }

    private companion object {
        // Cue tone volume on the voice-call stream.
        const val CUE_VOLUME = 35
        /**
         * Tone lengths in milliseconds, passed to startTone for the press and release cues.
         */
        const val PRESS_CUE_MS = 60
        const val RELEASE_CUE_MS = 90
    }
}
