package com.example.bluetoothtest

/** The log line that says which Opus implementation a role ended up with, and why. */
object AudioLiveCodecChoice {
    /**
     * For example `audio_live_codec_choice: role=encoder | impl=mediacodec | requested=native |
     * name=c2.android.opus.encoder | reason=native_unavailable`; [reason] is left out when null.
     */
    fun line(role: String, impl: String, requested: String, name: String, reason: String?): String =
        buildString {
            append("BENCHMARK audio_live_codec_choice: role=").append(role)
            append(" | impl=").append(impl)
            append(" | requested=").append(requested)
            append(" | name=").append(name.ifEmpty { "none" })
            if (reason != null) append(" | reason=").append(reason)
        }
}
