package com.example.bluetoothtest

/** One recovery-ladder decision for [action] with its backoff [delayMs] and hand-back flag. */
data class ScanRecoveryStep(
    val action: ScanFailureAction,
    val delayMs: Long,
    val handBack: Boolean,
)
