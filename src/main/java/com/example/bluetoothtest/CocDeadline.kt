package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Watchdog deadline: a daemon thread runs [onExpire] once if [cancel] is not called within the
 * timeout. A shared atomic state advances to EXPIRED or CANCELLED exactly once, so a caller whose
 * cancel lost the race knows the watchdog fired even when an unrelated exception surfaced first.
 */
class CocDeadline(name: String, timeoutMs: Long, private val onExpire: () -> Unit) {
    private val state = AtomicInteger(PENDING)
    private val done = CountDownLatch(1)

    init {
        // A daemon thread, so a pending deadline never keeps the JVM alive.
        thread(isDaemon = true, name = name) {
            // await() returns false only on timeout. The compare-and-set then excludes a
            // concurrent cancel(), so onExpire runs at most once.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS) && state.compareAndSet(PENDING, EXPIRED)) {
                runCatching { onExpire() }
            }
        }
    }

    /** Returns true if the deadline is cancelled (by this call or an earlier one), false if it
     * already expired. Either way the watchdog thread is released immediately (see [done]). */
    fun cancel(): Boolean {
        val won = state.compareAndSet(PENDING, CANCELLED)
        // Runs even when cancel lost, so a waiting watchdog thread exits at once instead of
        // sleeping out the timeout.
        done.countDown()
        // A repeated cancel() after a win still returns true, since the state stays CANCELLED.
        return won || state.get() == CANCELLED
    }

    /** True once the watchdog has fired. */
    val expired: Boolean get() = state.get() == EXPIRED

    private companion object {
        const val PENDING = 0
        const val CANCELLED = 1
        const val EXPIRED = 2
    }
}
