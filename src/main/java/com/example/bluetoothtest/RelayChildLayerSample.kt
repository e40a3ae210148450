package com.example.bluetoothtest

data class RelayChildLayerSample(
    val queueAgeMs: Long,
    val deliveredKbps: Int,
    val offeredFullKbps: Int,
    val offeredBaseKbps: Int,
    val busyCapacityKbps: Int?,
    val busyCapacityAgeMs: Long,
    val keyFrameBytes: Int,
    val keyFrameGrace: Boolean,
    val childLate: Boolean,
    val shedEvents: Long,
    val hasBaseLayer: Boolean,
    val hasAudio: Boolean,
)
