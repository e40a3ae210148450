/*
 * Snapshot of scan, screen, idle, SDK and restart state passed as one value; quotaWindowFull
 * defaults to false, so callers that omit it get false.
 */
package com.example.bluetoothtest

data class ScanHealthInputs(
    val nowMs: Long,
    val scanning: Boolean,
    val scanAgeMs: Long,
    val screenOn: Boolean,
    val deviceIdle: Boolean,
    val blockedReason: String?,
    val sdk: Int,
    val peerExpected: Boolean,
    val oemAggressive: Boolean,
    val renewalPending: Boolean,
    val gateHasSlot: Boolean,
    val restartEnabled: Boolean,
    val quotaWindowFull: Boolean = false,
)
