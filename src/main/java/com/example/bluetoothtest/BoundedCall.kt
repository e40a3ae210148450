package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicReference

/**
 * Bounded synchronous helpers for platform operations that can block.
 *
 * A `false` return does NOT un-run the work: the daemon thread keeps executing.
 * Callers must treat the affected resource as suspect, not as restored.
 */
object BoundedCall {
    class TimedOut(val name: String, val timeoutMs: Long) :
        RuntimeException("$name did not return within $timeoutMs ms")

    /**
     * Runs [block] on a named daemon thread and waits at most [timeoutMs].
     * Rethrows the block's own failure; throws [TimedOut] when it is late.
     */
    fun <T> run(name: String, timeoutMs: Long, block: () -> T): T {
        /**
         * A null value means the block has not finished. The Result wrapper keeps a null T apart
         * from that case.
         */
        val outcome = AtomicReference<Result<T>?>(null)
        val thread = Thread({
            // runCatching captures any Throwable, and getOrThrow rethrows it on the caller's
            // thread.
            outcome.set(runCatching(block))
        }, "bounded-$name")
        /**
         * As a daemon thread, a stuck block does not keep the JVM alive.
         */
        thread.isDaemon = true
        thread.start()
        /**
         * Thread.join(0) waits without limit, so timeoutMs 0 removes the bound.
         */
        thread.join(timeoutMs)
        /**
         * A result that arrives after this read is discarded.
         */
        val result = outcome.get() ?: throw TimedOut(name, timeoutMs)
        return result.getOrThrow()
    }

    /**
     * Convenience for cleanup paths: returns whether the work completed inside
     * the bound; any failure or timeout is reported through [onProblem] only.
     */
    fun runQuietly(name: String, timeoutMs: Long, block: () -> Unit, onProblem: (String) -> Unit = {}): Boolean {
        return try {
            run(name, timeoutMs, block)
            true
        } catch (out: TimedOut) {
            onProblem("$name timed out after ${timeoutMs} ms")
            false
        } catch (error: Throwable) {
            // VirtualMachineError, such as out of memory, always propagates instead of being
            // reported as a problem.
            if (error is VirtualMachineError) throw error
            onProblem("$name failed: ${error.javaClass.simpleName}")
            false
        }
    }
}
