/*
 * One pause request: awaitPaused waits for the gate's delivery and resume releases it through the
 * gate.
 */
package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DiscoveryPauseLease(
    val owner: String,
    internal val key: String,
    private val gate: DiscoveryPauseGate,
) {
    internal val latch = CountDownLatch(1)

    val active: Boolean
        get() = gate.isActive(this)

    /**
     * Checked before and after waiting, so a lease released during the wait returns false.
     */
    fun awaitPaused(timeoutMs: Long): Boolean = active && latch.await(timeoutMs, TimeUnit.MILLISECONDS) && active
    fun resume() = gate.release(this)
}
