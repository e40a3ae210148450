package com.example.bluetoothtest

import android.media.MediaCodecInfo.EncoderCapabilities

/**
 * Bitrate modes declared for an encoder; [cqOnly] holds when CQ is the only
 * mode declared.
 */
data class HcBitrateModes(
    val cbr: Boolean,
    val cbrFd: Boolean,
    val vbr: Boolean,
    val cq: Boolean,
) {
    val cqOnly: Boolean get() = cq && !cbr && !cbrFd && !vbr

    /** The declared non-CQ mode to configure; null when no such mode exists. */
    fun automaticMode(): Int? = when {
        cbr -> EncoderCapabilities.BITRATE_MODE_CBR
        cbrFd -> EncoderCapabilities.BITRATE_MODE_CBR_FD
        vbr -> EncoderCapabilities.BITRATE_MODE_VBR
        else -> null
    }

    /**
     * CQ is left out, so a CQ-only encoder yields an empty set.
     */
    fun declared(): Set<Int> = buildSet {
        if (cbr) add(EncoderCapabilities.BITRATE_MODE_CBR)
        if (vbr) add(EncoderCapabilities.BITRATE_MODE_VBR)
        if (cbrFd) add(EncoderCapabilities.BITRATE_MODE_CBR_FD)
    }

    companion object {
        fun label(mode: Int?): String = when (mode) {
            EncoderCapabilities.BITRATE_MODE_CBR -> "CBR"
            EncoderCapabilities.BITRATE_MODE_VBR -> "VBR"
            EncoderCapabilities.BITRATE_MODE_CBR_FD -> "CBR_FD"
            EncoderCapabilities.BITRATE_MODE_CQ -> "CQ"
            // null stands for no mode configured, so the encoder keeps its own default.
            null -> "encoder_default"
            else -> "mode$mode"
        }
    }
}
