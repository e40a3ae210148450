package com.example.bluetoothtest

/**
 * 一個幀插槽上**生效**的 GPU 縮放請求:目標解析度加上**拿它去解碼的影格率**。
 */
internal data class GpuScaleRequest(
    val session: VideoResolution,
    val fps: Int,
)
