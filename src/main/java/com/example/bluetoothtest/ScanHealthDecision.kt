package com.example.bluetoothtest

/**
 * [ScanHealth.evaluate]'s return:
 *  - [Waiting]: nothing counted (scan off, no reference, or no peer expected).
 *  - [Healthy]: the silence is still below the threshold.
 *  - [Stale]: the silence reached the threshold while a peer was expected.
 */
sealed interface ScanHealthDecision {
    data object Healthy : ScanHealthDecision
    /**
     * The why values are the reasons evaluate emits: not_scanning, no_reference or
     * no_peer_expected.
     */
    data class Waiting(val why: String) : ScanHealthDecision

    /**
     * Suspected starvation. [action] is one of `requested` / `logged_only` / `deferred_quota` /
     * `deferred_renewal`.
     */
    data class Stale(
        val suspect: ScanSuspect,
        val silentMs: Long,
        val thresholdMs: Long,
        val action: String,
    ) : ScanHealthDecision {
        /** True when a restart was requested. */
        val restart: Boolean get() = action == "requested"
    }
}
