package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * GATT teardown signal: a CountDownLatch(1) released on STATE_DISCONNECTED,
 * plus a second latch released by the first callback of any kind.
 */
class GattTeardownSignal(private val createdAtNs: Long = System.nanoTime()) {
    private val latch = CountDownLatch(1)
    private val firstCallback = CountDownLatch(1) // first of any callback / disconnect
    @Volatile private var connected = false

    /**
     * Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
     */
    fun ageMs(nowNs: Long = System.nanoTime()): Long = (nowNs - createdAtNs) / 1_000_000

    fun onConnected() {
        // Never cleared, so it stays true after a later disconnect.
        connected = true
    }

    fun onDisconnected() {
        // A disconnect also counts as the first callback, so awaitCallback returns without waiting
        // out its timeout.
        firstCallback.countDown()
        latch.countDown()
    }

    fun onCallback() {
        firstCallback.countDown()
    }

    fun awaitCallback(timeoutMs: Long): Boolean =
        firstCallback.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun await(timeoutMs: Long): Boolean = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    val disconnected: Boolean get() = latch.count == 0L

    /** True once [onConnected] was called. */
    val connectedSeen: Boolean get() = connected

    /** True once any callback or the disconnect was observed. */
    val callbackSeen: Boolean get() = firstCallback.count == 0L
}
