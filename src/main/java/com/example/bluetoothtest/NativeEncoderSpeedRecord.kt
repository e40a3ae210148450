package com.example.bluetoothtest

/** 速度調整で安定した実効状態。 */
internal data class NativeEncoderSpeedRecord(
    val cpuUsed: Int,
    val fastTools: Boolean,
)
