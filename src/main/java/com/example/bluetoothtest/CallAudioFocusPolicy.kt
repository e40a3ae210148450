/*
 * Pure mapping from AudioManager focus-change codes to FocusAction values and to log labels, used
 * by the call focus listener.
 */
package com.example.bluetoothtest

import android.media.AudioManager

/**
 * Maps audio focus changes to call actions and log labels.
 */
object CallAudioFocusPolicy {

    /**
     * All four gain kinds resume and only a transient loss holds; a permanent loss and a can-duck
     * loss both map to NONE.
     */
    fun actionFor(focusChange: Int): FocusAction = when (focusChange) {
        AudioManager.AUDIOFOCUS_GAIN,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> FocusAction.RESUME
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> FocusAction.HOLD
        else -> FocusAction.NONE
    }

    /**
     * Unlisted codes keep their number, so AUDIOFOCUS_NONE (0) is labelled unknown_0.
     */
    fun label(focusChange: Int): String = when (focusChange) {
        AudioManager.AUDIOFOCUS_GAIN -> "gain"
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> "gain_transient"
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> "gain_transient_may_duck"
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> "gain_transient_exclusive"
        AudioManager.AUDIOFOCUS_LOSS -> "loss"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "loss_transient"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "loss_transient_can_duck"
        else -> "unknown_$focusChange"
    }
}
