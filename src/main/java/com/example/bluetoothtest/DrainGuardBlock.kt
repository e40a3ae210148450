package com.example.bluetoothtest

/**
 * An interval during which a drain guard held back or discarded
 * write-blocked fragments, with the backlog measured before and at its start.
 */
data class DrainGuardBlock(
    val previousBacklogMs: Long,
    val backlogMs: Long,
    val writeBlockedPercent: Long,
    val heldPercent: Long,
    val shed: Boolean = false,
)
