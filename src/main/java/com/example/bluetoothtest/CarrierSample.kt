package com.example.bluetoothtest

/**
 * One node's progress, sampled by the peer from our heartbeat.
 */
class CarrierSample(
    val isSendCarrier: Boolean,
    val bytesWritten: Long,
    val queuedContent: Int,
    val oldestQueuedAgeMs: Long,
)
