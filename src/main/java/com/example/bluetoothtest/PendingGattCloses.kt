package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bounded-wait latches for close-then-connect: a connect waits until the
 * previous `BluetoothGatt` for the same device has actually been closed.
 * There is one latch per address.
 */
class PendingGattCloses {

    private val byAddress = ConcurrentHashMap<String, CountDownLatch>()

    /** Registers [address] as closing and returns the latch to pass to [end]. */
    fun begin(address: String): CountDownLatch =
        CountDownLatch(1).also { byAddress[address] = it }

    /**
     * Marks the close recorded by [closed] as complete. Removing only the
     * exact latch: a reconnect may already have registered a newer one, and
     * its waiter must not be released by this older close.
     */
    fun end(address: String, closed: CountDownLatch) {
        // Count down before removing, so waiters already holding this latch are released even if a
        // newer latch replaced it.
        closed.countDown()
        byAddress.remove(address, closed)
    }

    /**
     * Waits up to [boundMs] for [address]'s close to complete. Returns false on
     * timeout, true when it completed or none was pending.
     */
    @Throws(InterruptedException::class)
    fun await(address: String, boundMs: Long): Boolean {
        // An address with no entry has no close in flight.
        val latch = byAddress[address] ?: return true
        // A latch that was already counted down returns true at once. Interrupting the waiting
        // thread throws InterruptedException.
        return latch.await(boundMs, TimeUnit.MILLISECONDS)
    }

    /** True while a close for [address] has not completed yet. */
    fun pending(address: String): Boolean {
        val latch = byAddress[address] ?: return false
        return latch.count > 0
    }
}
