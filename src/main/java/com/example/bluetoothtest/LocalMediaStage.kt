package com.example.bluetoothtest

/** Where a co-located media pipeline failed; user-facing messages use its label. */
enum class LocalMediaStage(val label: String) {
    /**
     * Labels are placed mid-sentence in user messages, so they stay lowercase.
     */
    VIDEO_DECODER_SETUP("video decoder setup"),
    VIDEO_DECODER("video decoder"),
    AUDIO_DECODER_SETUP("audio decoder setup"),
    AUDIO_PIPELINE("audio decode/playback pipeline"),
}
