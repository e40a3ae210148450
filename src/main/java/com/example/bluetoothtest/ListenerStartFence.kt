package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Makes the "still running?" decision and the registration of a newly opened listener one atomic step, so
 * a teardown cannot run between them and miss a listener that is published afterwards.
 */
internal class ListenerStartFence(private val running: AtomicBoolean) {
    private val lock = Any()

    /**
     * Under the lock: if no longer running, calls [stopOpened] so the caller stops the listener it just
     * opened; otherwise calls [register]. Returns whether the caller may start accepting from the opened
     * listener.
     */
    fun publish(stopOpened: () -> Unit, register: () -> Unit): Boolean = synchronized(lock) {
        // Stopping under the lock means a teardown that already ran through stop never needs to
        // know this listener.
        if (!running.get()) {
            stopOpened()
            false
        } else {
            // Registered under the lock, so a later stop block is sure to find it.
            register()
            true
        }
    }

    /** Runs [block] under the same lock, so it cannot interleave with [publish]. */
    fun stop(block: () -> Unit) = synchronized(lock) { block() }
}
