/*
 * Holds the live call UX switches in one shared volatile slot and formats any switch set as a log
 * label.
 */
package com.example.bluetoothtest

/** Live call-session UX switches. */
object CallUx {
    @Volatile var settings: CallUxSettings = CallUxSettings(audioFocus = true, ringerPolicy = true)

    /**
     * Defaults to the current shared snapshot; pass another settings value to label that instead.
     */
    fun label(settings: CallUxSettings = this.settings): String =
        "audioFocus=${settings.audioFocus} | ringerPolicy=${settings.ringerPolicy} | " +
            "ringback=${settings.ringback} | callStyle=${settings.callStyleNotifications} | " +
            "proximityCameraPause=${settings.proximityCameraPause} | " +
            "audioConceal=${settings.audioConcealment} | " +
            "lockScreen=${settings.lockScreen}"
}
