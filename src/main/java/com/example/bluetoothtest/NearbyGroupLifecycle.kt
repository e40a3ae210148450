/*
 * Works out which cleanup is owed when stop can come before, during or after group creation,
 * returning the owed action from each call.
 */
package com.example.bluetoothtest

/** Tracks group creation and tells which cleanup is owed once stopped. */
class NearbyGroupLifecycle {
    private var owned = false
    private var creating = false
    private var stopped = false

    fun creating() {
        // Calling creating() after stop() throws IllegalStateException.
        check(!stopped)
        creating = true
    }

    fun created(): Cleanup {
        creating = false
        owned = true
        return if (stopped) release() else Cleanup.NONE
    }

    fun failed(): Cleanup {
        creating = false
        return if (stopped) Cleanup.CLOSE_CHANNEL else Cleanup.NONE
    }

    fun stop(): Cleanup {
        if (stopped) return Cleanup.NONE
        stopped = true
        // Stopping mid-creation returns NONE and defers cleanup to created() or failed(), which
        // see stopped.
        return if (creating) Cleanup.NONE else release()
    }

    /**
     * Gives REMOVE_GROUP once for an owned group, otherwise CLOSE_CHANNEL.
     */
    private fun release(): Cleanup =
        if (owned) {
            owned = false
            Cleanup.REMOVE_GROUP
        } else {
            Cleanup.CLOSE_CHANNEL
        }

    enum class Cleanup { NONE, REMOVE_GROUP, CLOSE_CHANNEL }
}
