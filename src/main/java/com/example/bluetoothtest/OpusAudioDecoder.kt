package com.example.bluetoothtest

import android.media.AudioFormat

/**
 * A null encoding is accepted the same way as an explicit 16-bit PCM encoding.
 */
fun isTraceablePcmFormat(
    sampleRate: Int,
    channelCount: Int,
    pcmEncoding: Int?,
): Boolean = sampleRate == 48_000 &&
    channelCount == 1 && (pcmEncoding == null || pcmEncoding == AudioFormat.ENCODING_PCM_16BIT)
