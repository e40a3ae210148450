package com.example.bluetoothtest

/** Intent extra and preference keys for audio live. */
internal object AudioLiveSettings {
    const val EXTRA_ENABLED = "test_audio_live"

    /**
     * Renaming a preference key leaves values saved under the old key unread.
     */
    const val PREF_DISCLOSED = "audio_live_disclosed"
    const val PREF_LAST_CHOICE = "audio_live_last_choice"
    const val PREF_PRESET = "audio_live_preset"

    const val CHOICE_AUDIO = "audio"
    const val CHOICE_VIDEO = "video"
}
