package com.example.bluetoothtest

/**
 * Expectation: A phone may keep one child open while its parent link carries traffic.
 * We pass when a child that the peer answered carries enough bytes over a long enough span
 * after the parent came up, the parent is not lost before that child's last data, and the
 * parent was marked active inside that span. We fail when a child fails while the parent is
 * up and no child has yet been seen carrying data alongside it. Timestamps are injected so
 * this can be tested without an Android chip.
 */
class DualRoleProbe(
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
    private val minChildBytes: Long = 8192L,
    private val minConcurrentMs: Long = 2000L,
    private val activeWindowMs: Long = 5000L,
    private val onResult: (DualRoleResult, Int) -> Unit = { _, _ -> },
) {
    // Per-child record. A value of -1 means the event has not been seen yet, and any child event
    // may create the record first.
    private class Child {
        var connectStartedAt = -1L
        var connectedAt = -1L
        var firstDataAt = -1L
        var lastDataAt = -1L
        var bytes = 0L
        var peerHeard = false
        var failed: String? = null
    }

    // Guards all mutable state here. publish() calls log and onResult outside it.
    private val lock = Any()
    private val children = HashMap<String, Child>()
    private var parentUpAt = -1L
    private var parentLostAt = -1L
    private var failedWhileParentUp: String? = null
    // Only ever raised. onParentUp does not reset it, so it spans every parent session.
    private var maxConcurrent = 0
    private var result = DualRoleResult.UNPROVEN
    // Cheap to call from the receive loop, but no reason to walk the child map per datagram.
    private var lastEvaluatedAt = -1L

    // Expectation: marks of parent traffic against which a child's data span is judged,
    // bounded so a long run does not accumulate.
    private var parentActivity = ArrayList<Long>()

    val current: DualRoleResult get() = synchronized(lock) { result }

    val maxConcurrentChildren: Int get() = synchronized(lock) { maxConcurrent }

    // A new parent session clears the lost mark and activity marks but keeps children,
    // maxConcurrent and failedWhileParentUp.
    fun onParentUp() = synchronized(lock) {
        parentUpAt = nowMs()
        parentLostAt = -1L
        parentActivity.clear()
    }

    fun onParentActivity() = synchronized(lock) {
        // Activity before any parent-up is dropped, because it could not be placed against a child
        // span.
        if (parentUpAt < 0L) return@synchronized
        parentActivity.add(nowMs())
        // Keeps only the newest 64 marks, so an old child span may find no activity mark.
        if (parentActivity.size > 64) parentActivity.removeAt(0)
    }

    fun onParentLost() = synchronized(lock) { parentLostAt = nowMs() }

    fun onChildConnectStarted(child: String) = synchronized(lock) {
        children.getOrPut(child) { Child() }.connectStartedAt = nowMs()
    }

    fun onChildConnected(child: String) = synchronized(lock) {
        children.getOrPut(child) { Child() }.connectedAt = nowMs()
    }

    fun onChildFailed(child: String, reason: String) {
        val change = synchronized(lock) {
            children.getOrPut(child) { Child() }.failed = reason
            // A failure counts toward FAIL only while the parent is up and not lost. A later
            // failure overwrites the reason.
            if (parentUpAt >= 0L && parentLostAt < 0L) failedWhileParentUp = reason
            evaluateLocked()
        }
        publish(change)
    }

    fun onChildData(child: String, bytes: Int, peerHeard: Boolean) {
        val change = synchronized(lock) {
            val state = children.getOrPut(child) { Child() }
            val now = nowMs()
            if (state.firstDataAt < 0L) state.firstDataAt = now
            state.lastDataAt = now
            state.bytes += bytes.toLong()
            if (peerHeard) state.peerHeard = true
            // Expectation: evaluation walks the child map, and data datagrams are small and
            // very frequent, so this recomputes the result at most a few times a second rather
            // than per datagram. A transition is only delivered through `change`.
            if (lastEvaluatedAt < 0L || now - lastEvaluatedAt >= EVALUATE_EVERY_MS) {
                // The first datagram always evaluates. With 250 ms, data at 0, 100 and 260 ms
                // evaluates at 0 and 260.
                lastEvaluatedAt = now
                evaluateLocked()
            } else {
                // A PASS reached between evaluations is not seen until the next evaluating
                // datagram or failure.
                null
            }
        }
        publish(change)
    }

    // Report the result together with the children's data, so the log line reads against what
    // the children had actually carried.
    private fun publish(change: DualRoleResult?) {
        // An unchanged result produces no log line and no onResult call.
        if (change == null) return
        val snapshot = synchronized(lock) {
            Pair(maxConcurrent, children.values.sumOf { it.bytes })
        }
        log(
            "BENCHMARK dual_role: result=${change.label} " +
                "| maxConcurrentChildren=${snapshot.first} " +
                "| childBytes=${snapshot.second} " +
                "| failedWhileParentUp=${synchronized(lock) { failedWhileParentUp ?: "none" }}",
        )
        // A throwing callback is swallowed, so it cannot break the data path.
        runCatching { onResult(change, snapshot.first) }
    }

    fun summary(): String = synchronized(lock) {
        "dual_role=${result.label}(children=$maxConcurrent" +
            (failedWhileParentUp?.let { ",failed=$it" } ?: "") + ")"
    }

    /** Recompute the result. Returns the new value only when it changed, otherwise null. */
    private fun evaluateLocked(): DualRoleResult? {
        val now = nowMs()
        val parentAlive = parentUpAt >= 0L && parentLostAt < 0L
        // Expectation: concurrency is counted over a window rather than at a single instant.
        if (parentUpAt >= 0L) {
            // A child is open if its last data falls within activeWindowMs of now. With 5000, data
            // 4 s ago counts and data 6 s ago does not.
            val open = children.values.count { child ->
                child.lastDataAt >= 0L &&
                    now - child.lastDataAt <= activeWindowMs &&
                    // Expectation: a child already carrying data when the parent came up is
                    // not counted.
                    child.firstDataAt >= parentUpAt
            }
            // Raised only while the parent is up and not lost.
            if (parentAlive && open > maxConcurrent) maxConcurrent = open
        }
        // Expectation: a child is scored on its OWN data and on whether the parent carried traffic
        // while that data was flowing.
        val provenConcurrent = children.values.any { child ->
            child.bytes >= minChildBytes &&
                child.peerHeard &&
                // Expectation: a child whose data started before the parent came up does not count.
                child.firstDataAt >= parentUpAt && parentUpAt >= 0L &&
                child.lastDataAt - child.firstDataAt >= minConcurrentMs &&
                (parentLostAt < 0L || parentLostAt > child.lastDataAt) &&
                parentActivity.any { it in child.firstDataAt..child.lastDataAt }
        }
        // With the defaults, parent up at 9000, a child with 8192 bytes heard by the peer from
        // 10000 to 12000, and an activity mark at 11000, this passes.
        val next = when {
            // Expectation: one real overlap is enough; idling after it must not erase it.
            // PASS is terminal.
            result == DualRoleResult.PASS -> DualRoleResult.PASS
            provenConcurrent -> DualRoleResult.PASS
            // FAIL is not terminal. A later proof gives PASS, and once maxConcurrent is above 0 it
            // falls back to UNPROVEN.
            failedWhileParentUp != null && maxConcurrent == 0 -> DualRoleResult.FAIL
            else -> DualRoleResult.UNPROVEN
        }
        if (next == result) return null
        result = next
        return next
    }

    private companion object {
        // Expectations: how often `onChildData` is allowed to recompute the result.
        const val EVALUATE_EVERY_MS: Long = 250L
    }
}
