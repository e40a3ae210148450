package com.example.bluetoothtest

/**
 * Tracks asynchronous call endpoint starts. A start that was cancelled or is no longer current has its
 * returned endpoint closed rather than published.
 */
internal class CallEndpointStartGate {
    private var nextId = 0L
    /**
     * Maps each token id to its cancelled flag.
     */
    private val inFlight = LinkedHashMap<Long, Boolean>()
    private val waiters = mutableListOf<() -> Unit>()

    val startInFlight: Boolean
        get() = inFlight.isNotEmpty()

    fun begin(): Token {
        nextId += 1
        return Token(nextId).also { inFlight[it.id] = false }
    }

    /**
     * Starts are only marked cancelled and stay in flight until they finish. Waiters keep waiting
     * for them. Returns how many were marked.
     */
    fun cancelAll(): Int {
        inFlight.keys.forEach { inFlight[it] = true }
        return inFlight.size
    }

    /**
     * Returns true only for the current operation that has not been cancelled. A cancelled or obsolete
     * result runs [close] rather than leaking a live endpoint.
     */
    fun finish(token: Token, stillCurrent: Boolean, close: () -> Unit): Boolean {
        // A token no longer in the map counts as cancelled. That covers abandoned starts and a
        // second finish of the same token.
        val cancelled = inFlight.remove(token.id) ?: true
        val published = !cancelled && stillCurrent
        if (!published) close()
        // Waiters run only when the last start in flight has finished.
        if (inFlight.isEmpty()) releaseWaiters()
        return published
    }

    /** Runs [action] now when no start is in flight and returns false; otherwise queues it until the
     * last one in flight finishes and returns true. */
    fun whenSettled(action: () -> Unit): Boolean {
        if (inFlight.isEmpty()) {
            action()
            return false
        }
        waiters += action
        return true
    }

    /**
     * Forgets every start in flight, so their later results are treated as cancelled, and runs the
     * queued waiters. Returns how many waiters ran.
     */
    fun abandonInFlight(): Int {
        inFlight.clear()
        return releaseWaiters()
    }

    private fun releaseWaiters(): Int {
        if (waiters.isEmpty()) return 0
        // Runs from a copy. A waiter that queues another waiter keeps that one for the next
        // release, instead of running it now or losing it.
        val ready = waiters.toList()
        waiters.clear()
        ready.forEach { it() }
        return ready.size
    }

    class Token(internal val id: Long)
}
