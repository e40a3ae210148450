package com.example.bluetoothtest

import android.util.Range

/** 单一视频模式：一个分辨率 + 该分辨率下的 fps 档位。 */
data class DeviceVideoMode(
    val resolution: VideoResolution,
    val fpsOptions: List<Int>,
    /** 编码器估计帧率范围 (min,max)，可为 null。 */
    val encoderFpsEstimate: Range<Double>?
)
