/*
 * Tracks a receiver's join deadline, 15 s after start by default, extendable once when a link
 * entered setup no earlier than the start.
 */
package com.example.bluetoothtest

internal class ReceiverJoinWait(
    private val startedMs: Long,
    baseMs: Long = 15000L,
    private val setupExtensionMs: Long = SETUP_EXTENSION_MS,
) {
    private var deadlineMs = startedMs + baseMs
    var extended = false
        private set

    /** Positive while the receiver may block; zero or negative every timeout path must stop. */
    fun remainingMs(nowMs: Long): Long = deadlineMs - nowMs

    fun extendForLinkInSetup(setupCentralSinceMs: Long?, nowMs: Long): Boolean {
        if (extended || setupCentralSinceMs == null || setupCentralSinceMs < startedMs) return false
        extended = true
        // Extension never shortens the deadline: started 0, now 12000 gives max(15000, 18000) =
        // 18000.
        deadlineMs = maxOf(deadlineMs, nowMs + setupExtensionMs)
        return true
    }

    /**
     * Waiting ends on authentication or when time runs out.
     */
    fun keepWaitingAfter(authenticated: Boolean, nowMs: Long): Boolean =
        !authenticated && remainingMs(nowMs) > 0

    companion object {
        const val SETUP_EXTENSION_MS = 6000L
    }
}
