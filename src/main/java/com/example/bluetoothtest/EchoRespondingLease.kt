package com.example.bluetoothtest

import android.bluetooth.BluetoothSocket
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * [CocListenLease] wrapper for servers: accepts only those incoming
 * sockets on which [respond] succeeds.
 *
 * Sockets that fail are closed and accept is retried, so the caller
 * never gets a socket that did not pass the check.
 */
class EchoRespondingLease<S : Closeable>(
    private val inner: CocListenLease<S>,
    private val respond: (S) -> Boolean,
) : CocListenLease<S> {

    /** PSM of the wrapped lease. */
    override val psm: Int get() = inner.psm

    override val shared: Boolean get() = inner.shared

    @Throws(IOException::class, InterruptedException::class)
    override fun accept(): S {
        // Loops until a socket passes the check. Exceptions from inner.accept propagate to the
        // caller.
        while (true) {
            val socket = inner.accept()
            if (verified(socket)) return socket
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun accept(timeoutMs: Long): S {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            // The time left is recomputed each round, so failed checks use up the caller's
            // timeout. A sub-millisecond remainder truncates to 0 and times out.
            val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (left <= 0L) throw IOException("LE CoC accept timed out")
            val socket = inner.accept(left)
            if (verified(socket)) return socket
        }
    }

    @Throws(IOException::class)
    override fun close() = inner.close()

    /** A socket that did not pass the check is closed; accept then waits for the next one. */
    private fun verified(socket: S): Boolean {
        // A check that throws counts as a failure, and errors from closing the rejected socket are
        // ignored.
        val ok = runCatching { respond(socket) }.getOrDefault(false)
        if (!ok) runCatching { socket.close() }
        return ok
    }

    companion object {
        /** The LE CoC variant: respond — echo exchange via [CocEchoVerify.respond]. */
        fun forSockets(
            inner: CocListenLease<BluetoothSocket>,
            owner: String,
            log: (String) -> Unit,
        ): CocListenLease<BluetoothSocket> = EchoRespondingLease(inner) { socket ->
            CocEchoVerify.respond(socket.inputStream, socket.outputStream, socket, owner, log).ok
        }
    }
}
