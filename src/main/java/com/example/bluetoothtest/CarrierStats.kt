package com.example.bluetoothtest

/**
 * One node's progress, everything about it in one copied record.
 */
data class CarrierStats(
    val kind: CarrierKind,
    val lastHeardNs: Long,
    val lastProgressNs: Long,
    val writeStartedNs: Long,
    val queuedContent: Int,
    val bytesWritten: Long,
    val recordsWritten: Long,
    val bytesRead: Long,
    val recordsRead: Long,
    /** Age of the oldest frame still queued, 0 by default. */
    val oldestQueuedAgeMs: Long = 0,
)
