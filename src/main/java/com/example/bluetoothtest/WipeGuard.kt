package com.example.bluetoothtest

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Process-wide "a destructive wipe has begun" gate. Once [begin] has run, [check] and
 * [guardedWrite] refuse; only [reopenAfterCompletedResume] clears the gate again.
 */
object WipeGuard {
    /**
     * Volatile so a begin() on one thread is seen by check() on other threads without taking the
     * lock.
     */
    @Volatile
    var active: Boolean = false
        private set

    /**
     * Coordination between background state writers and the wipe's drain. Writers hold the READ
     * lock across (guard check + write); the wipe takes the WRITE lock to drain, so once a drain
     * acquires it every write that passed the check has finished.
     */
    private val writers = ReentrantReadWriteLock()

    /** @throws IllegalStateException when a wipe has begun. */
    fun check(what: String) {
        check(!active) { "Emergency wipe: $what refused" }
    }

    /**
     * Run [write] under the writer read-lock with the gate asserted inside the lock. An exception
     * from [write] propagates after the lock is released.
     */
    fun <T> guardedWrite(what: String, write: () -> T): T {
        writers.readLock().lock()
        try {
            // Checked after taking the read lock, so no writer can pass the check, let begin() and
            // a full drain complete, and only then write.
            check(what)
            return write()
        } finally {
            writers.readLock().unlock()
        }
    }

    /**
     * Drain in-flight state writes: block (bounded) until every writer that passed its [check] has
     * finished. Returns whether the drain completed within [timeoutMs].
     */
    internal fun awaitWriters(timeoutMs: Long): Boolean {
        val lock = writers.writeLock()
        // An interrupt while waiting counts as a failed drain rather than propagating.
        if (!runCatching { lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)) return false
        // Released at once; acquiring it only proves no read lock is held.
        lock.unlock()
        return true
    }

    /** Called when a destructive wipe begins. */
    internal fun begin() {
        active = true
    }

    /** Re-opens the gate after a resumed interrupted wipe completed, and reopens the worker too. */
    internal fun reopenAfterCompletedResume() {
        active = false
        SealedRecordsWorker.reopenAfterWipe()
    }

    internal fun resetForTest() {
        active = false
    }
}
