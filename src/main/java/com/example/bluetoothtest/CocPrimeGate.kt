package com.example.bluetoothtest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds a CoC socket's writer while the asynchronous prime is still running.
 * Up to [allowanceBytes] pass without waiting; past that, a writer waits at most
 * [boundMs] for release() and the gate then stays open.
 */
class CocPrimeGate(
    private val owner: String,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val boundMs: Long = WAIT_BOUND_MS,
    private val allowanceBytes: Long = HANDSHAKE_ALLOWANCE_BYTES
) {
    /**
     * Once true, every write passes without counting, including after a timed-out wait.
     */
    @Volatile private var passed = false
    private val done = CountDownLatch(1)
    private val startedMs = nowMs()
    private val bytesBeforeOpen = AtomicLong()
    private val waiting = AtomicBoolean(false)
    private val waited = AtomicBoolean(false)

    val released: Boolean
        get() = done.count == 0L

    /**
     * Writer state is read before opening, so the log shows whether a writer was still blocked at
     * release.
     */
    fun release(primeOutcome: String, primeMs: Long, attachMs: Long, attached: Boolean) {
        val totalMs = nowMs() - startedMs
        val writer = when {
            waiting.get() -> "waiting"
            waited.get() -> "true"
            else -> "false"
        }
        // Set before the latch opens, so writers arriving afterwards skip the wait.
        passed = true
        done.countDown()
        log(
            "BENCHMARK coc_prime_async: owner=$owner | phase=primed | primeOutcome=$primeOutcome" +
                " | primeMs=$primeMs | attachMs=$attachMs | attached=$attached | totalMs=$totalMs" +
                " | writerWaited=$writer | allowanceBytes=$allowanceBytes" +
                " | bytesBeforeOpen=${bytesBeforeOpen.get()}"
        )
    }

    /**
     * Called before each write of [length] bytes. Returns false while the write still
     * fits in the allowance, true once the gate is open (after waiting if needed).
     */
    fun beforeWrite(length: Int): Boolean {
        if (passed) return true
        // Every write is counted, including the one that crosses the limit. With 8192 allowed,
        // writes of 4000, 4000 and 500 pass, pass, then wait at 8500.
        if (bytesBeforeOpen.addAndGet(length.toLong()) <= allowanceBytes) return false
        // Only the first writer over the allowance logs its wait.
        if (!waited.compareAndSet(false, true)) {
            // Another writer already took the logged wait; just wait out the same bound.
            runCatching { done.await(boundMs, TimeUnit.MILLISECONDS) }
            passed = true
            return true
        }
        val waitStartedMs = nowMs()
        waiting.set(true)
        val opened = try {
            runCatching { done.await(boundMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        } finally {
            waiting.set(false)
        }
        // The gate opens even when the bound ran out without a release.
        passed = true
        log(
            "BENCHMARK coc_prime_async: owner=$owner | phase=writer_wait | waitedMs=${nowMs() - waitStartedMs}" +
                " | released=$opened | boundMs=$boundMs | sinceConnectMs=${nowMs() - startedMs}"
        )
        return true
    }

    companion object {
        const val HANDSHAKE_ALLOWANCE_BYTES = 8192L
        const val WAIT_BOUND_MS = 1500L
    }
}
