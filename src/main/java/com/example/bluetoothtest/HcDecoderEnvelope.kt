package com.example.bluetoothtest

import android.media.MediaCodecInfo.CodecProfileLevel

/** Decoder acceptance envelopes, as pure functions. */
object HcDecoderEnvelope {

    /** Max 854×480@30 (width, height, frame rate). */
    val MAX_SESSION = Triple(854, 480, 30)

    /**
     * Unknown protocol ids are never covered.
     */
    fun profilesCovered(protocolId: Int, profiles: Set<Int>): Boolean = when (protocolId) {
        // Either baseline variant counts, but main and high are both required as well.
        4 -> // AVC constrained baseline or baseline, plus main and high
            (profiles.contains(CodecProfileLevel.AVCProfileConstrainedBaseline) ||
                profiles.contains(CodecProfileLevel.AVCProfileBaseline)) &&
                profiles.contains(CodecProfileLevel.AVCProfileMain) &&
                profiles.contains(CodecProfileLevel.AVCProfileHigh)
        5 ->
            profiles.contains(1)
        else -> false
    }
}
