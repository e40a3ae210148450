package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicInteger

/**
 * State only ever leaves PENDING once; whichever compareAndSet wins decides, and no later call
 * changes it.
 */
internal class CallSetupStallState {
    private companion object {
        const val PENDING = 0
        const val AUTHENTICATED = 1
        const val STALLED = 2
        const val ENDED = 3
        const val TIMED_OUT = 4
    }

    private val state = AtomicInteger(PENDING)

    /** True if the call is authenticated; false when a terminal state won the race. */
    fun authenticated(): Boolean =
        state.compareAndSet(PENDING, AUTHENTICATED) ||
            state.get() == AUTHENTICATED

    /**
     * This is a no-op when authentication, a stall or the timeout already claimed the state.
     */
    fun ended() {
        state.compareAndSet(PENDING, ENDED)
    }

    /** Claim the stall; false means the state already left pending. */
    fun claimStall(): Boolean = state.compareAndSet(PENDING, STALLED)

    /** Claim the hard deadline; false means the state already left pending. */
    fun claimTimeout(): Boolean = state.compareAndSet(PENDING, TIMED_OUT)

    val stalled: Boolean
        get() = state.get() == STALLED

    val timedOut: Boolean
        get() = state.get() == TIMED_OUT

    val pending: Boolean
        get() = state.get() == PENDING
}
