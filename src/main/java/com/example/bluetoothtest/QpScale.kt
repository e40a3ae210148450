/*
 * Labels the quantizer scale each video codec uses and builds a benchmark line that records the
 * first QP together with that scale.
 */
package com.example.bluetoothtest

import android.media.MediaFormat

object QpScale {

    /**
     * The MIME is lowercased before matching; VP8 shares the VP9 label, and any unlisted type is
     * unknown.
     */
    fun label(mime: String): String = when (mime.lowercase()) {
        MediaFormat.MIMETYPE_VIDEO_AVC,
        MediaFormat.MIMETYPE_VIDEO_HEVC -> "avc_hevc:0-51"
        MediaFormat.MIMETYPE_VIDEO_VP8,
        MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9:libvpx-0-64"
        MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1:unverified"
        else -> "unknown"
    }

    fun benchmarkLine(encoder: String, mime: String, firstQp: Int): String =
        "BENCHMARK qp_scale: encoder=$encoder | mime=$mime | scale=${label(mime)} | " +
            "firstQp=$firstQp | note=do not feed into thresholds written for another scale"
}
