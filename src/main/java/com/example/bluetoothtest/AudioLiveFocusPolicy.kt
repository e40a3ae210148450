package com.example.bluetoothtest

import android.media.AudioManager

/**
 * Audio focus while listening. A live stream cannot wait, so a focus loss mutes the output rather
 * than pausing it; a loss that lasts too long leaves the stream so its relay slot is freed.
 * A duck keeps playing, since the platform lowers the volume itself.
 */
class AudioLiveFocusPolicy(private val clockMs: () -> Long) {
    /** What the listen screen does now. */
    class Verdict(
        /** The received audio is silenced (the user's mute or a focus loss). */
        val outputMuted: Boolean,
        /** Focus has been gone long enough that listening ends. */
        val leave: Boolean,
    )

    private var userMuted = false
    private var lostSinceMs: Long? = null
    private var lossIsPermanent = false

    /** The user's own mute, combined with focus in every verdict. */
    @Synchronized
    fun setUserMuted(muted: Boolean) {
        userMuted = muted
    }

    /** Applies one AudioManager focus change and returns the resulting verdict. */
    @Synchronized
    fun onFocusChange(change: Int): Verdict {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A transient loss turning permanent restarts the (shorter) permanent count.
                if (lostSinceMs == null || !lossIsPermanent) lostSinceMs = clockMs()
                lossIsPermanent = true
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (lostSinceMs == null) lostSinceMs = clockMs()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Unit
            else -> if (change > 0) {
                // Any gain gives the output back.
                lostSinceMs = null
                lossIsPermanent = false
            }
        }
        return verdict()
    }

    /** The verdict at the current time. */
    @Synchronized
    fun verdict(): Verdict {
        val since = lostSinceMs ?: return Verdict(outputMuted = userMuted, leave = false)
        val limit = if (lossIsPermanent) PERMANENT_LOSS_LEAVE_MS else TRANSIENT_LOSS_LEAVE_MS
        return Verdict(outputMuted = true, leave = clockMs() - since >= limit)
    }

    companion object {
        /** Another app took the audio for good (e.g. music started). */
        const val PERMANENT_LOSS_LEAVE_MS = 30_000L

        /** A call or navigation prompt holds the audio for a while. */
        const val TRANSIENT_LOSS_LEAVE_MS = 10 * 60_000L
    }
}
