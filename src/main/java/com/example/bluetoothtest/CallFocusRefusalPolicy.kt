package com.example.bluetoothtest

import android.media.AudioManager
import android.telephony.TelephonyManager

/**
 * Classify why a call-audio focus request was refused, so the call service runs the matching
 * action. Pure function over the (audioMode, telephonyCallState) the caller already reads for
 * its diagnostics.
 *
 * A focus refusal is classified as a cellular call ONLY on POSITIVE evidence: a call/ringing/
 * screening audio mode OR a non-idle telephony call state. Evidence-free refusals — including
 * `audioMode == null` — classify as [FocusRefusal.NOT_FOREGROUND], NOT CELLULAR_CALL.
 */
object CallFocusRefusalPolicy {
    /**
     * MODE_IN_COMMUNICATION is not listed, so that mode alone is not call evidence.
     */
    private val CALL_MODES = setOf(
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_RINGTONE,
        AudioManager.MODE_CALL_SCREENING,
    )

    fun classify(audioMode: Int?, telephonyCallState: Int?): FocusRefusal = when {
        // Either signal alone is enough. The audio mode is checked first, and its null falls
        // through to the telephony check.
        audioMode != null && audioMode in CALL_MODES -> FocusRefusal.CELLULAR_CALL
        // Only a non-idle telephony state counts as call evidence; null (unreadable) does not.
        telephonyCallState != null && telephonyCallState != TelephonyManager.CALL_STATE_IDLE ->
            FocusRefusal.CELLULAR_CALL
        else -> FocusRefusal.NOT_FOREGROUND
    }

    /** Stable log label for an audio-focus request result code. */
    fun resultLabel(result: Int?): String = when (result) {
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "granted"
        // 0 is the AUDIOFOCUS_REQUEST_FAILED code.
        0 -> "failed"
        AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "delayed"
        // Null means no result code was obtained.
        null -> "error"
        else -> "unknown_$result"
    }
}
