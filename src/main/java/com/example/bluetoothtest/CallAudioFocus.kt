/*
 * Requests and releases transient voice-communication audio focus for a call and turns focus
 * changes into FocusAction callbacks. The platform calls are wrapped in a CallFocusApi object that
 * gives CallFocusArbiter focus requests, audio mode, telephony call state, foreground-service
 * status, main-thread delayed posts and logging. The listener and the arbiter report through the
 * same onAction. Callers call request first, onForegroundHeld once a foreground service starts,
 * and abandon to stop arbiter work and release focus.
 */
package com.example.bluetoothtest

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Instance wrapper around the call audio focus request, delegating retries to [CallFocusArbiter].
 */
class CallAudioFocus(
    private val context: Context,
    private val onAction: (FocusAction) -> Unit
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Set by request and cleared by abandon, so focus is abandoned only after a request, and once
     * per request.
     */
    private var requested = false

    private val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val action = CallAudioFocusPolicy.actionFor(focusChange)
        log("change", "change=${CallAudioFocusPolicy.label(focusChange)} | action=${action.name}")
        onAction(action)
    }

    /**
     * This one switch value feeds both setAcceptsDelayedFocusGain and the arbiter.
     */
    private val classify = AudioSwitches.policyActive("android15-audio-focus-requires-top-or-fgs")

    /**
     * Built once, so abandon releases the same request object that was requested; focus callbacks
     * run on the main looper.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setAcceptsDelayedFocusGain(classify)
        .setWillPauseWhenDucked(false)
        .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
        .build()

    private val api = object : CallFocusApi {
        // Both an exception and a missing AudioManager come back as null.
        override fun requestFocus(): Int? =
            runCatching { audioManager?.requestAudioFocus(request) }.getOrNull()
        override fun audioMode(): Int? = runCatching { audioManager?.mode }.getOrNull()
        override fun telephonyCallState(): Int? = runCatching {
            // Without READ_PHONE_STATE the call state is reported as null rather than queried.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) null
            else context.getSystemService(TelephonyManager::class.java)?.callState
        }.getOrNull()
        // Any nonzero held-type mask counts as holding a foreground service.
        override fun foregroundServiceHeld(): Boolean =
            ActiveVideoSessionService.heldTypes != 0
        val handler = Handler(Looper.getMainLooper())
        // The returned canceller removes only this task, leaving other posts on the shared handler
        // in place.
        override fun postDelayed(delayMs: Long, block: () -> Unit): () -> Unit {
            val task = Runnable { block() }
            handler.postDelayed(task, delayMs)
            return { handler.removeCallbacks(task) }
        }
        override fun log(event: String, detail: String) = this@CallAudioFocus.log(event, detail)
    }

    private val arbiter = CallFocusArbiter(api, classify, onAction)

    /** Requests call audio focus through the arbiter. */
    fun request(): Boolean {
        requested = true
        return arbiter.request()
    }

    /** Tells the arbiter that a foreground service is now held. */
    fun onForegroundHeld() = arbiter.onForegroundHeld()

    fun abandon() {
        // Runs before the early return, so pending arbiter work stops even when no request was
        // made.
        arbiter.cancel()
        if (!requested) return
        requested = false
        // An exception or a missing AudioManager is logged as "error".
        val result = runCatching { audioManager?.abandonAudioFocusRequest(request) }.getOrNull()
        log("abandon", "result=${result ?: "error"}")
    }

    private fun log(event: String, detail: String) {
        // Logs only in debug builds.
        if (BuildConfig.DEBUG) Log.i("BluetoothVideo", "BENCHMARK call_audio_focus: " +
            "event=$event | $detail")
    }
}
