package com.example.bluetoothtest

/**
 * Call-playout policy: decides how far live-call video playout may grow behind speech.
 */
object CallPlayoutPolicy {

    /** How far video playout may grow behind speech on a speech-led call. */
    const val SPEECH_LED_VIDEO_GROWTH_LIMIT_MS = 150L

    /**
     * The video growth limit for a call whose playout is [speechLed]; null = no limit.
     */
    fun videoGrowthLimitMs(speechLed: Boolean): Long? =
        if (speechLed) SPEECH_LED_VIDEO_GROWTH_LIMIT_MS else null
}
