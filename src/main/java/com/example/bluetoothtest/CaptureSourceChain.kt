package com.example.bluetoothtest

import android.media.MediaRecorder

/**
 * Microphone source fallback order, per capture mode.
 */
object CaptureSourceChain {
    /**
     * Communication mode tries VOICE_COMMUNICATION first, then plain MIC, and CAMCORDER last.
     */
    private val COMMUNICATION =
        listOf(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
        )

    private val STREAM =
        listOf(
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC,
        )

    fun forMode(communicationMode: Boolean): List<Int> = if (communicationMode) COMMUNICATION else STREAM

    /** The next source to try after [current], or null when the chain is exhausted. */
    fun next(
        communicationMode: Boolean,
        current: Int,
    ): Int? {
        val chain = forMode(communicationMode)
        val index = chain.indexOf(current)
        // A source outside this mode's chain, such as VOICE_RECOGNITION, yields null rather than
        // restarting at the chain's head.
        if (index < 0) return null
        // The last entry has no successor, so it returns null.
        return chain.getOrNull(index + 1)
    }

    /** The benchmark label for [source]. */
    fun label(source: Int): String =
        when (source) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
            // Unlisted sources fall through to a label carrying their raw number.
            MediaRecorder.AudioSource.MIC -> "MIC"
            else -> "SOURCE_$source"
        }
}
