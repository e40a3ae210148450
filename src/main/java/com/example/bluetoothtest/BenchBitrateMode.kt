/*
 * Maps bitrate-mode tokens to MediaCodec encoder bitrate constants and back; AUTO and
 * ENCODER_DEFAULT carry no constant, so fromCodecMode can only return the four codec-backed
 * entries.
 */
package com.example.bluetoothtest

import android.media.MediaCodecInfo

enum class BenchBitrateMode(val token: String, val codecMode: Int?) {
    AUTO("auto", null),
    CQ("cq", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ),
    VBR("vbr", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
    CBR("cbr", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR),
    CBR_FD("cbr_fd", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD),
    ENCODER_DEFAULT("encoder_default", null);

    /**
     * Example: fromToken(" CBR-FD ") trims and normalizes to "cbr_fd", giving CBR_FD.
     */
    companion object {
        // Tokens are matched case-insensitively, with '-' accepted in place of '_'.
        fun fromToken(token: String): BenchBitrateMode? =
            entries.firstOrNull { it.token == token.trim().lowercase().replace('-', '_') }

        /**
         * Any mode value matching none of the four constants yields null.
         */
        fun fromCodecMode(mode: Int): BenchBitrateMode? = entries.firstOrNull { it.codecMode == mode }
    }
}
