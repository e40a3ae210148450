package com.example.bluetoothtest

object SourceMediaPrewarm {
    /** Prewarming applies only when enabled and not audio-only, auto-ladder or replay. */
    fun applies(
        enabled: Boolean,
        audioOnly: Boolean,
        autoLadder: Boolean,
        replay: Boolean,
    ): Boolean = enabled && !audioOnly && !autoLadder && !replay

    /**
     * Only a prewarmed source with its encoder still running skips a full media start. It then
     * needs just a key frame and the microphone.
     */
    fun onFirstViewer(prewarmed: Boolean, encoderRunning: Boolean): FirstViewer = if (prewarmed && encoderRunning) {
        FirstViewer.KEY_FRAME_AND_MICROPHONE
    } else {
        FirstViewer.START_MEDIA
    }

    /** True when a prewarmed source has no connected viewers. */
    fun holdMicrophone(prewarmed: Boolean, connectedViewers: Int): Boolean = prewarmed && connectedViewers == 0

    enum class FirstViewer { START_MEDIA, KEY_FRAME_AND_MICROPHONE }
}
