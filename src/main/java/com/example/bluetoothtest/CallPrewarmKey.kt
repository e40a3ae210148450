package com.example.bluetoothtest

/**
 * Everything that describes a prewarmed call pipeline, folded into one
 * value: any differing field means a different key.
 */
internal data class CallPrewarmKey(
    val codec: VideoCodec,
    val settings: VideoSettings,
    val lens: CameraLens,
    val rateControl: EncoderRateControl,
    val scaleMode: VideoScaleMode,
    val gpuScale: GpuScaleRequest?,
    val rawInput: String?
) {
    /**
     * Label only: rateControl, scaleMode and rawInput are left out, so unequal keys can print
     * alike. A bitRate of 2500000 prints as 2500kbps.
     */
    override fun toString(): String =
        "${codec.encoderName}/${settings.resolution.width}x${settings.resolution.height}@${settings.fps}/" +
            "${settings.bitRate / 1000}kbps/${lens.name.lowercase()}" +
            if (gpuScale != null) "/gpu" else ""
}
