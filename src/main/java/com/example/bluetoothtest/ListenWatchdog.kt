package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs [open] on its own thread with a wall-clock deadline so the caller can return instead of blocking
 * forever.
 *
 * The thread keeps waiting after the caller gives up, so a value arriving *late* must still be freed: with
 * nobody left to own it, it is passed to [closeLate] and the time since the start is handed to [onLate].
 *
 * The [Result] is handed over under a lock, and the caller marks the attempt abandoned under the same lock,
 * so a successful value is owned either by the caller or by [closeLate], never by both or neither.
 */
class ListenWatchdog<T>(
    private val deadlineMs: Long,
    private val closeLate: (T) -> Unit,
    private val onLate: (Long) -> Unit = {},
    private val startThread: (String, () -> Unit) -> Unit = { name, body ->
        thread(isDaemon = true, name = name) { body() }
    },
    // Monotonic milliseconds.
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Returns the value from open, rethrows its failure, or throws ListenStalledException once the
    // deadline passes with no result.
    fun run(role: String, open: () -> T): T {
        val lock = Any()
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        var abandoned = false
        val startedMs = nowMs()
        startThread("CocListenWatchdog-$role") {
            // Failures are captured too, so an exception from open reaches the caller rather than
            // being lost on this thread.
            val outcome = runCatching(open)
            val late = synchronized(lock) {
                if (abandoned) {
                    true
                } else {
                    result = outcome
                    false
                }
            }
            done.countDown()
            // A late failure has nothing to free. Errors from closeLate are swallowed so onLate
            // still runs.
            if (late && outcome.isSuccess) {
                runCatching { closeLate(outcome.getOrThrow()) }
                onLate(nowMs() - startedMs)
            }
        }
        try {
            // The return value of await is ignored; only whether a result was stored under the
            // lock decides the outcome.
            done.await(deadlineMs, TimeUnit.MILLISECONDS)
        } finally {
            // Runs even if await is interrupted, so a thread finishing afterwards sees abandoned
            // and frees its own value.
            synchronized(lock) { if (result == null) abandoned = true }
        }
        val outcome = synchronized(lock) { result }
        if (outcome == null) throw ListenStalledException(role, nowMs() - startedMs)
        return outcome.getOrThrow()
    }
}
