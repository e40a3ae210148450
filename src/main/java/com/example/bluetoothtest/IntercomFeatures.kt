/*
 * Holds the process-wide feature settings as a volatile field and formats them as a one-line
 * label.
 */
package com.example.bluetoothtest

object IntercomFeatures {
    @Volatile var current: IntercomFeatureSettings = IntercomFeatureSettings()

    fun label(settings: IntercomFeatureSettings = current): String =
        "voiceCalls=${settings.voiceCalls} | " +
            "pushToTalk=${settings.pushToTalkButton} | " +
            "pttMode=${settings.pttMode}"
}
