package com.example.bluetoothtest

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Wraps the socket's own InputStream; [deadlineNs] (nanoTime units)
 * re-arms SO_TIMEOUT before every read. A read that cannot finish
 * before the deadline fails as SocketTimeoutException. A deadline of 0
 * means no deadline; [disarm] clears it.
 */
class DeadlineInputStream(
    private val socket: Socket,
    private val nanoTime: () -> Long,
) : InputStream() {

    /**
     * Volatile so a deadline set on another thread is seen by the next read.
     */
    @Volatile
    var deadlineNs: Long = 0L

    private val inner = socket.inputStream

    /** Clear the deadline and its socket timeout. */
    @Throws(SocketException::class)
    fun disarm() {
        deadlineNs = 0L
        // A timeout of 0 makes reads block without limit again.
        socket.soTimeout = 0
    }

    /** Re-arm SO_TIMEOUT to the remaining budget in milliseconds, at
     * least 1 so a live budget never becomes timeout-0 (which means
     * "block forever" to the socket API). */
    @Throws(SocketException::class, SocketTimeoutException::class)
    private fun prepare() {
        val remaining = deadlineNs - nanoTime()
        // An exhausted budget fails before any read reaches the socket.
        if (remaining <= 0) throw SocketTimeoutException("binding deadline passed")
        // Whole milliseconds, rounded down, e.g. 2.5 ms left gives 2 and 0.4 ms gives 1.
        socket.soTimeout = maxOf(1L, remaining / 1_000_000L).toInt()
    }

    @Throws(IOException::class)
    override fun read(): Int {
        // With no deadline, the socket's current SO_TIMEOUT is left as it is.
        if (deadlineNs == 0L) return inner.read()
        prepare()
        return inner.read()
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (deadlineNs == 0L) return inner.read(b, off, len)
        prepare()
        return inner.read(b, off, len)
    }

    /** Read exactly [size] bytes or throw. */
    @Throws(IOException::class)
    fun readFully(size: Int): ByteArray {
        val out = ByteArray(size)
        var off = 0
        while (off < size) {
            val n = read(out, off, size - off)
            // A negative count means end of stream. Short reads just loop for the rest.
            if (n < 0) throw EOFException("stream ended after $off of $size bytes")
            off += n
        }
        return out
    }
}
