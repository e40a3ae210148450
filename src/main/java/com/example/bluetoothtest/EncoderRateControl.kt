/*
 * Rate-control choices offered for the video encoder; each pairs an English label, label and
 * description string resources, and an optional bitrate-mode value carried in codecMode.
 */
package com.example.bluetoothtest

/** codecMode holds MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_* values; null leaves the codec default. */
enum class EncoderRateControl(
    val label: String,
    val labelRes: Int,
    val descriptionRes: Int,
    val codecMode: Int?,
) {
    AUTOMATIC(
        "Automatic (recommended)",
        R.string.ui_video_rate_auto,
        R.string.ui_video_rate_auto_description,
        null,
    ),
    CBR(
        "Steady bitrate (CBR)",
        R.string.ui_video_rate_cbr,
        R.string.ui_video_rate_cbr_description,
        2,
    ),
    VBR(
        "Scene-adaptive bitrate (VBR)",
        R.string.ui_video_rate_vbr,
        R.string.ui_video_rate_vbr_description,
        1,
    ),
    /**
     * codecMode does not follow declaration order, since VBR sits after CBR, so code should read
     * codecMode rather than use ordinal.
     */
    CBR_FD(
        "Steady bitrate + frame dropping (CBR-FD)",
        R.string.ui_video_rate_cbr_fd,
        R.string.ui_video_rate_cbr_fd_description,
        3,
    ),
}
