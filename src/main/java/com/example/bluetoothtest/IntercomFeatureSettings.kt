/*
 * Holds one launch's intercom feature switches and resolves them. The voice-calls switch goes
 * through CallFeatureResolver using launch extras and stored values. Both push-to-talk switches
 * come only from launch extras, and only on a benchmark launch.
 */
package com.example.bluetoothtest

/** Per-launch intercom feature switches. */
data class IntercomFeatureSettings(
    val voiceCalls: Boolean = false,
    val pushToTalk: Boolean = false,
    val pttMode: Boolean = false,
) {
    /**
     * pttMode on its own is enough to show the push-to-talk button.
     */
    val pushToTalkButton: Boolean get() = pushToTalk || pttMode

    companion object {
        const val EXTRA_VOICE_CALLS = "test_voice_calls"
        const val EXTRA_PUSH_TO_TALK = "test_push_to_talk"
        const val EXTRA_PTT_MODE = "test_ptt_mode"

        fun resolve(
            benchmarkLaunch: Boolean,
            extra: (String) -> Boolean,
            stored: (String) -> Boolean?,
        ) = IntercomFeatureSettings(
            voiceCalls = CallFeatureResolver.enabled(
                CallFeature.VOICE_CALLS, benchmarkLaunch, extra, stored,
            ),
            pushToTalk = benchmarkLaunch && extra(EXTRA_PUSH_TO_TALK),
            pttMode = benchmarkLaunch && extra(EXTRA_PTT_MODE),
        )
    }
}
