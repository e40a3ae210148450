package com.example.bluetoothtest

/**
 * How many outgoing client connections this adapter has proven it can hold, and the count at
 * which opening one failed.
 *
 * Both records are stored as "children|ms|epoch" and only count while their epoch matches the
 * current [epoch] and they are younger than [ttlMs] (seven days by default).
 */
class ChildLinkLimit(
    private val store: RollbackStore,
    private val epoch: () -> String?,
    private val ttlMs: Long = 7L * 24 * 60 * 60 * 1000,
) {
    /**
     * Both values are store keys. Each record is "children|ms|epoch": the child count, the wall
     * time in ms when written, and the epoch token.
     */
    private companion object {
        internal const val OK = "cl.ok" // "children|ms|epoch"
        internal const val FAIL = "cl.fail" // "children|ms|epoch"
    }

    /**
     * Null when the record is missing, malformed, from another epoch, dated in the future or at
     * least ttlMs old.
     */
    private fun read(key: String, nowMs: Long): Int? {
        val raw = store.read(key) ?: return null
        val p = raw.split('|')
        if (p.size < 3) return null
        val wall = p[1].toLongOrNull() ?: return null
        val token = epoch()
        // A record from another epoch does not apply.
        if (p[2] != token) return null
        val age = nowMs - wall
        if (age < 0 || age >= ttlMs) return null
        return p[0].toIntOrNull()
    }

    /** Highest number of children this adapter has proven held (minimum 0). */
    fun provenOk(nowMs: Long): Int = read(OK, nowMs) ?: 0

    /** The child count at which opening failed, or null when none is recorded. */
    fun failedAt(nowMs: Long): Int? = read(FAIL, nowMs)

    /**
     * Record a successful open. [children] includes it. A recorded failure at or below
     * [children] is cleared.
     */
    fun recordSuccess(children: Int, nowMs: Long) {
        if (children <= 0) return
        // Only raises the proven count, so a smaller success never lowers it.
        if (children > provenOk(nowMs)) store.write(OK, "$children|$nowMs|${epoch()}")
        // The proven count reached the recorded failure, so that failure no longer holds.
        val failed = failedAt(nowMs)
        if (failed != null && failed <= children) store.remove(FAIL)
    }

    /** Record a refusal from the leg after [openChildren] open ones. A lower failure wins. */
    fun recordFailure(openChildren: Int, nowMs: Long) {
        // The refused leg would have been the next child: with 3 open, the failure is at 4.
        val at = openChildren + 1
        val known = failedAt(nowMs)
        // A failure at or below the proven count is not recorded.
        if (at <= provenOk(nowMs)) {
            return
        }
        // Keeps the lowest known failure, so a later refusal at a higher count is ignored.
        if (known == null || at < known) store.write(FAIL, "$at|$nowMs|${epoch()}")
    }

    /**
     * Highest child count below the recorded failure, or null when no failure is recorded, the
     * result would be below one, or the failure does not exceed the proven count.
     */
    fun learnedMax(nowMs: Long): Int? {
        val failed = failedAt(nowMs) ?: return null
        val candidate = failed - 1
        if (candidate < 1) return null
        val proven = provenOk(nowMs)
        // Example: failure at 5 and proven 3 gives 4. A failure at or below the proven count is
        // contradicted by a success, so it is ignored.
        if (failed <= proven) return null
        return candidate
    }
}
