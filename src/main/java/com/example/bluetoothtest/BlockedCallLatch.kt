package com.example.bluetoothtest

/**
 * A thread-safe flag recording whether a call has been blocked; set by [block],
 * cleared by [reset].
 */
internal class BlockedCallLatch {
    /**
     * Volatile for cross-thread visibility; only block and reset can write it.
     */
    @Volatile
    var active: Boolean = false
        private set

    fun block() { active = true }
    fun reset() { active = false }
}
