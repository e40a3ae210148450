package com.example.bluetoothtest

/**
 * Result of an emergency wipe. Per-target counts let a caller distinguish a clean wipe from a
 * partial one; [alreadyRunning] marks a re-entrant invocation.
 */
data class WipeReport(
    val reason: WipeReason,
    val alreadyRunning: Boolean,
    val terminatorsRun: Int,
    val terminatorFailures: Int,
    /** The terminator phase ran past its timeout. */
    val terminatorTimedOut: Boolean,
    val keystoreAliasesDeleted: Int,
    val keystoreFailures: Int,
    val preferencesCleared: Int,
    val filesDeleted: Int,
    val fileFailures: Int,
    /** True only when the wipe finished without failures. */
    val complete: Boolean,
    val durationMs: Long,
)
