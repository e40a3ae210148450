/*
 * Shares one long-lived LE CoC server among sessions by leasing it to one owner at a time. The
 * first acquire opens the server and starts a daemon thread whose accept loop hands each socket to
 * deliver. deliver queues the socket into the active lease only when that lease's handle and
 * generation match; otherwise it closes the socket. The lease's accept reads sockets from its own
 * queue. release, reset and listener failure each end the lease and bump the generation. Listener
 * fields are guarded by this object's monitor, and each lease also locks itself.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Owns the role's single long-lived LE CoC server and hands accepted sockets to the current
 * session lease. A socket that arrives with no matching lease is closed.
 */
class SharedCocListener<S : Closeable>(
    private val role: String,
    private val open: () -> CocServerHandle<S>,
    private val log: (String) -> Unit,
    private val startThread: (String, () -> Unit) -> Unit = { name, body ->
        thread(isDaemon = true, name = name) { body() }
    }
) {
    // Null until the first acquire and again after reset or an accept failure, so the next acquire
    // opens a fresh server.
    private var server: CocServerHandle<S>? = null
    private var active: Lease? = null
    // Bumped on every acquire and every lease end: acquire gives 1, its release makes 2, and the
    // next acquire gets 3.
    private var generation = 0L
    private var listensTotal = 0
    private var leasesTotal = 0
    private var refusedTotal = 0

    val listenCount: Int @Synchronized get() = listensTotal
    val refusedCount: Int @Synchronized get() = refusedTotal
    val listening: Boolean @Synchronized get() = server != null
    val currentGeneration: Long @Synchronized get() = generation

    /** Returns null without waiting when another lease is active. */
    @Synchronized
    fun acquire(owner: String): CocListenLease<S>? {
        // Fails fast instead of blocking, so at most one lease exists at a time.
        if (active != null) {
            log("LE CoC listener busy: role=$role | owner=$owner | dedicated listener used")
            return null
        }
        // The accept thread is started once per opened server, not per lease.
        val handle = server ?: open().also { opened ->
            server = opened
            listensTotal++
            startThread("CocListener-$role") { acceptLoop(opened) }
        }
        leasesTotal++
        val current = ++generation
        val lease = Lease(owner = owner, handle = handle, generation = current)
        active = lease
        log(
            "LE CoC listener lease: role=$role | owner=$owner | psm=${handle.psm} | listens=$listensTotal |" +
                " leases=$leasesTotal"
        )
        return lease
    }

    /** Closes and forgets the current server and fails the lease bound to it. */
    @Synchronized
    fun reset(reason: String) {
        // Without a server there is nothing to reset, and a lease on it cannot exist.
        val old = server ?: return
        server = null
        // Close errors are ignored. If the accept thread then fails, onListenerFailed finds the
        // server already cleared and skips its log.
        runCatching { old.close() }
        endLease(old, IOException("LE CoC listener reset: $reason"))
        log("LE CoC listener reset: role=$role | reason=$reason")
    }

    private fun acceptLoop(handle: CocServerHandle<S>) {
        while (true) {
            // Only an IOException ends the loop; the handle is then closed and its lease failed.
            val socket = try {
                handle.accept()
            } catch (error: IOException) {
                onListenerFailed(handle, error)
                return
            }
            deliver(handle, socket, currentGeneration)
        }
    }

    // Returns early once the socket is queued, so only refused sockets reach the close below.
    internal fun deliver(handle: CocServerHandle<S>, socket: S, acceptedGeneration: Long) {
        val refused = synchronized(this) {
            val lease = active
            // The lease must still be on this same server and generation, and it must accept the
            // socket (not closed or failed, under MAX_QUEUED).
            if (lease != null && lease.handle === handle && lease.generation == acceptedGeneration &&
                lease.offer(socket)
            ) {
                return
            }
            refusedTotal++
            refusedTotal
        }
        // The socket is closed outside the monitor so a slow close does not block acquire or
        // reset.
        runCatching { socket.close() }
        log("LE CoC listener closed a connection with no current session: role=$role | refused=$refused")
    }

    @Synchronized
    private fun onListenerFailed(handle: CocServerHandle<S>, error: IOException) {
        // The identity check stops a stale handle from clearing a newer server.
        if (server === handle) {
            server = null
            log("LE CoC listener failed: role=$role | error=${error.message}")
        }
        runCatching { handle.close() }
        endLease(handle, error)
    }

    // Callers hold the listener monitor. It only ends a lease bound to this handle.
    private fun endLease(handle: CocServerHandle<S>, error: IOException) {
        val lease = active?.takeIf { it.handle === handle } ?: return
        lease.fail(error)
        active = null
        generation++
    }

    @Synchronized
    private fun release(lease: Lease) {
        // A lease closed after reset or failure has already been replaced or cleared, so this is a
        // no-op for it.
        if (active === lease) {
            active = null
            generation++
        }
    }

    private inner class Lease(
        private val owner: String,
        val handle: CocServerHandle<S>,
        val generation: Long
    ) : CocListenLease<S> {
        /**
         * Holds sockets and the WAKE marker, hence the Any element type.
         */
        private val queue = LinkedBlockingQueue<Any>()
        private var closed = false
        private var failure: IOException? = null

        override val psm: Int = handle.psm
        override val shared: Boolean = true

        @Synchronized
        fun offer(socket: S): Boolean {
            if (closed || failure != null || queue.size >= MAX_QUEUED) return false
            return queue.offer(socket)
        }

        @Synchronized
        fun fail(error: IOException) {
            // Only the first error is kept and rethrown to every waiter.
            if (failure == null) failure = error
            queue.offer(WAKE)
        }

        override fun accept(): S = take(queue.take())

        override fun accept(timeoutMs: Long): S =
            take(queue.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: throw IOException("LE CoC accept timed out"))

        @Suppress("UNCHECKED_CAST")
        private fun take(item: Any): S {
            // Usability is decided under the lock, but any socket is closed outside it.
            val usable = synchronized(this) { item !== WAKE && !closed && failure == null }
            return if (usable) {
                item as S
            } else {
                if (item !== WAKE) runCatching { (item as Closeable).close() }
                synchronized(this) {
                    // Re-arm the wake marker so other waiters also see the end of the lease.
                    queue.offer(WAKE)
                    if (closed) throw IOException("LE CoC listener lease closed: role=$role | owner=$owner")
                    throw failure ?: IOException("LE CoC listener unavailable: role=$role")
                }
            }
        }

        /**
         * Marks the lease closed, frees the listener for the next acquire, then closes queued
         * sockets. The WAKE markers unblock any accept waiting on the queue.
         */
        override fun close() {
            synchronized(this) {
                if (closed) return
                closed = true
            }
            release(this)
            queue.offer(WAKE)
            while (true) {
                val item = queue.poll() ?: break
                if (item !== WAKE) runCatching { (item as Closeable).close() }
            }
            queue.offer(WAKE)
        }
    }

    private companion object {
        /**
         * A lease holds at most 8 unaccepted sockets; deliver closes any further ones.
         */
        const val MAX_QUEUED = 8
        val WAKE = Any()
    }
}
