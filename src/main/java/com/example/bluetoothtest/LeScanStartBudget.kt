/*
 * Describes a policy effect capping BLE scan starts per time window, where excess starts wait.
 */
package com.example.bluetoothtest

data class LeScanStartBudget(
    val maxStarts: Int,
    val windowMs: Long,
) : DevicePolicyEffect {
    override fun describe(): String =
        "at most $maxStarts BLE scan starts per ${windowMs / 1_000L} s " +
            "(a further start waits instead of being refused)"
}
