/*
 * Captured location state; null blockedReason means scanning is not gated.
 */
package com.example.bluetoothtest

data class ScanEnvSnapshot(
    val sdk: Int,
    val locationEnabled: Boolean,
    val fineLocationGranted: Boolean,
    val neverForLocation: Boolean,
    val blockedReason: String?,
)
