/*
 * Picks the audio stream for ringback and decides whether ringback plays at all.
 */
package com.example.bluetoothtest

import android.media.AudioManager

internal object RingbackPolicy {
    fun stream(callType: CallType): Int =
        if (callType == CallType.VOICE) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC

    /**
     * Ringback plays only while an outgoing call rings and no blocked end is scheduled.
     */
    fun plays(enabled: Boolean, phase: PrivateCallPhase, blockedEndScheduled: Boolean): Boolean =
        enabled && phase == PrivateCallPhase.OUTGOING_RINGING && !blockedEndScheduled
}
