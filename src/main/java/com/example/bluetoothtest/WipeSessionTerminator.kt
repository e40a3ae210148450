package com.example.bluetoothtest

/**
 * A component that must drop its live session/trust state as part of an emergency wipe.
 *
 * Implementations should be idempotent, safe to call from any thread, fast, and should not throw.
 */
fun interface WipeSessionTerminator {
    /**
     * A slow call eats into runTerminators' shared timeout budget.
     */
    fun endAllForWipe()
}
