package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A one-shot deadline timer.
 *
 * Lifecycle:
 * - arm(boundMs): IDLE -> ARMED and start the clock. Arming an armed or
 *   terminal timer is ignored (returns false), so a redundant arm() can't
 *   reset a live deadline.
 * - disarm(): ARMED -> DISARMED with signal (settled latch opens); a
 *   never-armed timer simply moves to DISARMED.
 * - expireIfDue(): if ARMED and the deadline has passed -> EXPIRED, at most
 *   once (terminal; a later disarm can't undo it).
 */
class PhaseTimer(val name: String, private val clockNs: () -> Long = System::nanoTime) {
    private companion object {
        const val IDLE = 0
        const val ARMED = 1
        const val DISARMED = 2
        const val EXPIRED = 3   // deadline won the race -- terminal
    }

    @Volatile
    var boundMs: Long = 0          // the arm-time bound
        private set
    @Volatile private var deadlineNs = 0L
    private val state = AtomicInteger(IDLE)
    private val settled = CountDownLatch(1)   // opens exactly once on a verdict

    /** IDLE -> ARMED + start the clock. Returns false if already armed or
     * terminal -- a second arm must never silently move a LIVE deadline. */
    @Synchronized
    fun arm(boundMs: Long): Boolean {
        if (state.get() != IDLE) return false
        this.boundMs = boundMs
        // Milliseconds to nanoseconds: a 1500 ms bound puts the deadline 1_500_000_000 ns ahead.
        deadlineNs = clockNs() + boundMs * 1_000_000L
        // The CAS decides, not the check above. A disarm that races in first makes this return
        // false.
        return state.compareAndSet(IDLE, ARMED)
    }

    /** -> DISARMED with signal. Returns false if the timeout already won the
     * race. A never-armed or already-disarmed timer returns true. */
    fun disarm(): Boolean {
        while (true) {
            when (state.get()) {
                ARMED -> if (state.compareAndSet(ARMED, DISARMED)) {
                    settled.countDown()
                    return true
                }
                // No latch signal here. awaitDue only parks while ARMED, so nothing is waiting on
                // it.
                IDLE -> if (state.compareAndSet(IDLE, DISARMED)) return true
                EXPIRED -> return false
                else -> return true  // already disarmed
            }
        }
    }

    /** The deadline check: ARMED && clock >= deadline -> EXPIRED, exactly
     * once. A true return is the caller's cue to give up. */
    fun expireIfDue(): Boolean {
        // Before arming, deadlineNs is 0, so this check passes. The CAS below still fails unless
        // the timer is ARMED.
        if (clockNs() < deadlineNs) return false
        if (!state.compareAndSet(ARMED, EXPIRED)) return false  // lost to disarm
        settled.countDown()
        return true
    }

    /** Park until disarmed, expired or due. */
    @Throws(InterruptedException::class)
    fun awaitDue() {
        // await can time out before any verdict, so loop and recompute. Returning when due does
        // not expire the timer; expireIfDue must still be called.
        while (state.get() == ARMED) {
            val remainingNs = deadlineNs - clockNs()
            if (remainingNs <= 0L) return
            settled.await(remainingNs, TimeUnit.NANOSECONDS)
        }
    }

    val armed: Boolean get() = state.get() == ARMED
    val expired: Boolean get() = state.get() == EXPIRED
}
