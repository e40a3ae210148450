/*
 * Holds the launch-extra keys for codec test switches and the feature specs of the HEVC and H.264
 * codecs, both in group "viewer" under phone test "HC".
 */
package com.example.bluetoothtest

object VideoCodecFeatures {

    const val EXTRA_PREFER_LIBVPX = "test_prefer_libvpx"

    const val EXTRA_H264 = "test_h264_codec"
    const val EXTRA_AV1_SOFT_DECODE_BIT = "test_av1_soft_decode_bit"
    const val EXTRA_BIT7_HW_HEVC = "test_bit7_hw_hevc"
    const val EXTRA_HEVC = "test_hevc_codec"
    const val EXTRA_PREFER_HW_AVC = "test_prefer_hw_avc"
    const val EXTRA_PREFER_HEVC = "test_prefer_hevc"

    const val EXTRA_HC_SESSION_LEVEL = "test_hc_session_level"

    /**
     * The two specs differ only in feature name and extra key.
     */
    val hevcSpec = FeatureSpec("hevc_codec", null, true, EXTRA_HEVC,
        group = "viewer", phoneTest = "HC", extraInAnyDebugLaunch = true)
    val h264Spec = FeatureSpec("h264_codec", null, true, EXTRA_H264,
        group = "viewer", phoneTest = "HC", extraInAnyDebugLaunch = true)
}
