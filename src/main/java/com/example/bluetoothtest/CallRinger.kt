/*
 * Drives call alerts. startIncoming picks a sound/vibrate decision (from live phone state through
 * CallRingerPolicy when policy is true, else always both), plays a looping ringtone from the first
 * working source, and starts a repeating vibration. startRingback plays a supervisory ringtone
 * through a ToneGenerator. The ringtone, vibrator and generator are kept in fields so the stop
 * methods can end them. startIncoming clears any earlier ring first, while startRingback does
 * nothing if a tone is already held.
 */
package com.example.bluetoothtest

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

/**
 * Audible feedback for call signalling: an incoming-call ring (looping ringtone and/or
 * vibration) and a caller-side ringback tone.
 */
class CallRinger(private val context: Context) {

    /**
     * Set only to a ringtone whose playback was already started; null when nothing is ringing.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var ringback: ToneGenerator? = null

    fun startIncoming(policy: Boolean) {
        // Stopping first means a repeated start never leaves an earlier ringtone or vibration
        // running untracked.
        stopIncoming()
        val decision = if (policy) currentDecision() else CallRingerPolicy.LEGACY
        var source = "none"
        if (decision.sound) {
            if (policy) {
                // Tries default, settings default, then bundled ringtone; each factory starts
                // playback itself, and a factory that throws is skipped.
                val found = CallRingerPolicy.firstAvailable(ringtoneSources())
                source = found?.first ?: "none"
                ringtone = found?.second
            } else {
                // Without policy only the user's default ringtone is tried; an exception leaves
                // ringtone null and source stays "none".
                ringtone = runCatching { defaultRingtone()?.also { play(it) } }
                    .getOrNull()
                source = if (ringtone != null) "default" else source
            }
        }
        // Vibrate only when the decision asks for it and the device has a vibrator.
        val vib = context.getSystemService(Vibrator::class.java)
        if (decision.vibrate && vib != null && vib.hasVibrator()) {
            // On-off pattern, repeating until stopIncoming() cancels it.
            val effect = VibrationEffect.createWaveform(longArrayOf(0L, 500L, 500L), 0)
            // On API 33+ the vibration carries ringtone usage; the older policy path passes
            // AudioAttributes instead, and the legacy path passes neither.
            if (policy && Build.VERSION.SDK_INT >= 33) {
                vib.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE))
            } else if (policy) {
                @Suppress("DEPRECATION")
                vib.vibrate(effect, ringtoneAttributes())
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(effect)
            }
            // Kept so stopIncoming can cancel the looping pattern.
            vibrator = vib
        }
        if (BuildConfig.DEBUG) Log.i(
            "BluetoothVideo",
            "BENCHMARK call_ringer: event=incoming | policy=$policy | sound=${decision.sound} | " +
                "vibrate=${decision.vibrate} | reason=${decision.reason} | source=$source",
        )
    }

    fun stopIncoming() {
        // Each step is wrapped so a failing stop still clears the field and still reaches the
        // vibrator cancel.
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }

    /** @param stream the audio stream for the tone; defaults to the voice-call stream. */
    fun startRingback(stream: Int = AudioManager.STREAM_VOICE_CALL) {
        // A held tone is kept, so repeated calls never stack generators.
        if (ringback != null) return
        // If the ToneGenerator constructor throws, ringback stays null and the log reports
        // started=false.
        ringback = runCatching {
            ToneGenerator(stream, RINGBACK_VOLUME).apply {
                startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        }.getOrNull()
        if (BuildConfig.DEBUG) Log.i("BluetoothVideo", "BENCHMARK call_ringer: event=ringback_start | started=${ringback != null}")
    }

    fun stopRingback() {
        val tone = ringback ?: return
        // Cleared before stopping, so a later startRingback can start fresh even if stopTone or
        // release throws.
        ringback = null
        runCatching { tone.stopTone() }
        runCatching { tone.release() }
        if (BuildConfig.DEBUG) Log.i("BluetoothVideo", "BENCHMARK call_ringer: event=ringback_stop")
    }

    fun stopAll() {
        stopIncoming()
        stopRingback()
    }

    /** The current phone state the suppression policy keys off. Every read is defensive;
     *  a failed read counts as unknown. */
    private fun currentDecision(): RingDecision {
        val am = context.getSystemService(AudioManager::class.java)
        val nsm = context.getSystemService(NotificationManager::class.java)
        // A missing service or failed read yields UNKNOWN, which the policy passes through to the
        // ringer-mode check.
        val filter = runCatching { nsm?.currentInterruptionFilter }.getOrNull()
            ?: NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        // Priority-only DND still lets a call ring when calls are a priority category from any caller.
        val priorityAnyCall = filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY &&
            runCatching {
                val policy = nsm?.notificationPolicy
                policy != null &&
                    policy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS != 0 &&
                    policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY
            }.getOrDefault(false)
        // -1 is returned when the key is absent; a negative result maps to null, 0 to false, any
        // other value to true, and null still lets normal mode vibrate.
        val vibrateWhenRinging = runCatching {
            Settings.System.getInt(context.contentResolver, CallRinger.VIBRATE_WHEN_RINGING, -1)
        }.getOrNull()?.takeIf { it >= 0 }?.let { it != 0 }
        // A missing AudioManager is treated as normal ringer mode.
        return CallRingerPolicy.decide(
            ringerMode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL,
            interruptionFilter = filter,
            priorityAllowsAnyCaller = priorityAnyCall,
            vibrateWhenRinging = vibrateWhenRinging,
            hasVibrator = context.getSystemService(Vibrator::class.java)?.hasVibrator() == true,
        )
    }

    /** Ringtone sources in fallback order; each factory returns a playing ringtone or null. */
    private fun ringtoneSources(): List<Pair<String, () -> Ringtone?>> = listOf(
        "default" to { defaultRingtone()?.also { play(it) } },
        "settings_default" to {
            RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI)?.also { play(it) }
        },
        // Ringtone bundled with the app, as the last resort.
        "bundled" to {
            RingtoneManager.getRingtone(
                context,
                Uri.parse("android.resource://" + context.packageName + "/" + R.raw.call_ring_fallback),
            )?.also { play(it) }
        },
    )

    private fun defaultRingtone(): Ringtone? {
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: return null
        return RingtoneManager.getRingtone(context, uri)
    }

    private fun play(tone: Ringtone) {
        tone.audioAttributes = ringtoneAttributes()
        tone.isLooping = true
        // Volume is overridden only when DebugTunables.playbackGain is non-null.
        DebugTunables.playbackGain?.let { tone.volume = it }
        tone.play()
    }

    private fun ringtoneAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    private companion object {
        // Settings.System key of the vibrate-when-ringing setting.
        const val VIBRATE_WHEN_RINGING = "vibrate_when_ringing"

        // ToneGenerator volume on its 0–100 scale.
        const val RINGBACK_VOLUME = 80
    }
}
