package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bounds how long a caller waits for a codec release action.
 */
object BoundedCodecRelease {

    /**
     * Runs [action] on a fresh daemon thread and waits at most [timeoutMs] for
     * it to finish. Returns true when it finished in time (even if it threw),
     * false on timeout or interrupt.
     */
    fun run(label: String, timeoutMs: Long, action: () -> Unit): Boolean {
        val finished = CountDownLatch(1)
        Thread({
            try {
                action()
            } catch (_: Throwable) {
                // Failures are ignored; the owner decides state transitions.
            }
            // The latch is counted down after the catch, so an action that throws still counts as
            // finished in time.
            finished.countDown()
        }, "DecoderRelease-$label").apply { isDaemon = true; start() }
        return try {
            // This returns false when the wait times out; the thread keeps running.
            finished.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so the caller can still see the interrupt.
            Thread.currentThread().interrupt()
            false
        }
    }
}
