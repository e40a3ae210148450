/*
 * Lets a thread wait, with a timeout, for a latch handed out by expect; one shared instance and a
 * 1.5 s default wait are provided.
 */
package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CallAudioOpenGate {

    @Volatile
    private var pending: CountDownLatch? = null

    /**
     * Replaces any earlier latch; counting the returned latch down releases waiters.
     */
    fun expect(): CountDownLatch {
        val latch = CountDownLatch(1)
        pending = latch
        return latch
    }

    fun await(timeoutMs: Long): Boolean {
        // Returns true at once if nothing was expected; interruption returns false; a spent latch
        // lets later waits pass.
        val latch = pending ?: return true
        return runCatching { latch.await(timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
    }

    companion object {
        const val WAIT_MS = 1_500L

        val shared = CallAudioOpenGate()
    }
}
