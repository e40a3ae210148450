package com.example.bluetoothtest

import java.io.Closeable

/**
 * Holds at most one secondary listener. Opening waits out the settle gate, creates and starts
 * the server, and keeps it unless the host was closed or already holds one meanwhile.
 */
class DualSecondaryHost(
    private val create: () -> DualSecondaryServer,
    private val settle: DualSettleGate,
    private val sleepMs: (Long) -> Unit,
    private val log: (String) -> Unit,
) : Closeable {
    /**
     * Both fields are guarded by this.
     */
    private var server: DualSecondaryServer? = null
    private var closed = false

    val ready: Boolean
        @Synchronized get() = server != null && !closed

    /** 1 while the secondary listener exists, 0 otherwise. */
    val serverCount: Int
        @Synchronized get() = if (server != null) 1 else 0

    /**
     * Bring the secondary up. Returns whether a listener is ready.
     */
    fun open(): Boolean {
        // The wait is read under the lock but slept outside it, so close() is not blocked
        // meanwhile.
        val wait = synchronized(this) {
            // Already closed or already serving: report the current state without creating
            // anything.
            if (closed || server != null) return ready
            settle.waitMs()
        }
        var keep = false
        if (wait > 0L) {
            try {
                sleepMs(wait)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag. No server was created.
                Thread.currentThread().interrupt()
                return false
            }
        }
        // Created and started outside the lock, since start may be slow.
        val candidate: DualSecondaryServer = try {
            create().also { it.start() }
        } catch (error: Exception) {
            log(DualListeningLog.secondary("failed", 0, error.message ?: error.javaClass.simpleName))
            return false
        }
        // Rechecks, because close or another open may have run during the sleep or start.
        synchronized(this) {
            if (!closed && server == null) {
                server = candidate
                keep = true
            }
        }
        if (!keep) {
            // Closed or taken meanwhile: drop the new listener.
            runCatching { candidate.close() }
            // Tells the gate on discard too, so it sees every started listener close.
            settle.noteClosed()
            return ready
        }
        log(DualListeningLog.secondary("started", 1, null))
        return true
    }

    /**
     * Stand the listener down. Idempotent: closing twice, or closing before anything opened, is a
     * no-op.
     */
    override fun close() {
        // Sets closed even with no server, so a later open does nothing.
        val old = synchronized(this) {
            closed = true
            val current = server
            server = null
            current
        } ?: return
        // Close errors are ignored; the gate and the log still run.
        runCatching { old.close() }
        settle.noteClosed()
        log(DualListeningLog.secondary("closed", 0, null))
    }
}
