package com.example.bluetoothtest

import java.io.Closeable

/**
 * Bounds the blocking LE CoC client connect: a watchdog [CocDeadline] closes the connect socket on
 * expiry, which aborts the still-blocking `connect()`.
 */
object CocConnectBound {
    /** Returns 0 when no connect-bound effect is active, i.e. the connect stays unbounded. */
    fun boundMsFor(policy: ResolvedDevicePolicy, configuredMs: Long): Long {
        // Only entries with no component count; if several bound effects are active, the first one
        // listed wins.
        val entry = policy.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<CocConnectBoundEffect>()
            .firstOrNull()
            ?: return 0L

        // A configured value still at the 12 s default defers to the effect's own bound.
        return if (configuredMs == 12_000L) {
            // Configured 12 000 with an effect of 20 000 yields 20 000. Any other configured value
            // overrides the effect, and 0 turns the bound off.
            entry.defaultBoundMs
        } else {
            configuredMs
        }
    }

    fun currentBoundMs(): Long = boundMsFor(CocPolicy.current(), CocSwitches.connectBoundMs)

    /**
     * Runs [connect] (the blocking connect call) with a watchdog deadline of [boundMs], or with no
     * watchdog at all when [boundMs] <= 0. On expiry the watchdog closes [socket]; any throw from
     * that `close()` is swallowed by [runCatching].
     *
     * Every path (success, [connect] failing on its own, or the bound winning) logs exactly one
     * line carrying the owner, the elapsed time and the bound.
     */
    fun <S : Closeable> run(
        socket: S,
        boundMs: Long,
        owner: String,
        log: (String) -> Unit,
        nowMs: () -> Long = System::currentTimeMillis,
        connect: (S) -> Unit,
    ) {
        val startedAtMs = nowMs()
        // A bound of 0 or less starts no watchdog thread.
        val deadline = if (boundMs > 0L) {
            CocDeadline("CocConnectBound", boundMs) {
                runCatching { socket.close() }
            }
        } else {
            null
        }
        try {
            connect(socket)
        } catch (error: Throwable) {
            // cancel() returning false means the watchdog closed the socket. The failure is then
            // reported as a timeout that wraps the raw error.
            val timedOut = deadline != null && !deadline.cancel()
            val elapsedMs = nowMs() - startedAtMs
            log(CocSocketErrors.failureLine(owner, error, elapsedMs, boundMs, timedOut = timedOut))
            if (timedOut) {
                throw CocConnectTimeoutException(boundMs, cause = error)
            }
            throw error
        }
        // Success path still races the watchdog: cancel() is an atomic PENDING->CANCELLED flip
        // (CocDeadline), so exactly one of "watchdog already expired the socket" / "we won" holds,
        // rather than trusting an elapsed-vs-boundMs comparison.
        if (deadline != null && !deadline.cancel()) {
            // connect() returned, but the watchdog had already closed the socket, so the call
            // still fails as a timeout.
            val elapsedMs = nowMs() - startedAtMs
            val timeoutError = CocConnectTimeoutException(boundMs)
            log(CocSocketErrors.failureLine(owner, timeoutError, elapsedMs, boundMs, timedOut = true))
            throw timeoutError
        }
        log(
            "BENCHMARK coc_connect: owner=$owner | outcome=connected | elapsedMs=${nowMs() - startedAtMs} | boundMs=$boundMs",
        )
    }
}
