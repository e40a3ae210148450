/*
 * Runs the app's classic-link connector and its CoC SDU stream over in-memory piped streams, not
 * real sockets. pair() crosses two pipes so that each End reads what the other writes, and a test
 * thread plays the remote phone on one end. The classic tests drive
 * connectAuthenticatedClassicCandidate through its open, authenticate and failure callbacks. They
 * check that a refused candidate is reported and skipped, and that a handshake stalled past its
 * deadline is counted as a failure. The CoC test counts the writes CocSduOutputStream makes on one
 * end, then checks both directions byte for byte.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread

/** RFCOMM and CoC links over piped streams, each end driven by the app's own socket code. */
class SocketLinkTest {

    /** One end of a socket pair; like a socket, closing it ends a read blocked on it. */
    private class End(
        val input: DataInputStream,
        val output: DataOutputStream,
        private val feeder: PipedOutputStream,
    ) : Closeable {
        /**
         * The feeder is the pipe that writes into this end's input, so closing it lets a blocked
         * read here see end-of-stream. Closing output lets the peer's reads end the same way.
         */
        override fun close() {
            feeder.close()
            output.close()
        }
    }

    /**
     * Each pipe buffers 64 KiB, so one thread can write a few thousand bytes and then read them
     * back without blocking. The CoC test relies on this.
     */
    private fun pair(): Pair<End, End> {
        val aToB = PipedOutputStream()
        val bFromA = PipedInputStream(aToB, 64 * 1024)
        val bToA = PipedOutputStream()
        val aFromB = PipedInputStream(bToA, 64 * 1024)
        // The first End reads aFromB, writes aToB and feeds its own input through bToA. The second
        // End is the mirror image.
        return End(DataInputStream(aFromB), DataOutputStream(aToB), bToA) to
            End(DataInputStream(bFromA), DataOutputStream(bToA), aToB)
    }

    /**
     * The timeout turns a deadlock between the two pipe ends into a test failure instead of a
     * hang.
     */
    @Test(timeout = 20_000)
    fun classicLinkSkipsADeadCandidateAndCarriesBytesBothWays() {
        val failed = mutableListOf<String>()
        var listener: Thread? = null
        // Candidates are tried in order. Because "guess" throws from open, the connector must
        // report it and go on to "resolved". It returns the opened End and the Closeable that
        // authenticate produced.
        val (connection, session) = connectAuthenticatedClassicCandidate(
            candidates = listOf("guess", "resolved"),
            attemptTimeoutMs = { 5_000L },
            isCancelled = { false },
            open = { candidate ->
                if (candidate == "guess") throw IOException("Connection refused")
                val (client, server) = pair()
                // The listening phone answers the hello and echoes what follows, reversed.
                listener = thread {
                    // The reply is "ack:" plus the hello, which is exactly what authenticate
                    // checks for.
                    val hello = server.input.readUTF()
                    server.output.writeUTF("ack:$hello")
                    // After the handshake comes a length-prefixed body, and the listener writes it
                    // back reversed with no prefix, so the client reads exactly body.size bytes.
                    val size = server.input.readInt()
                    val body = ByteArray(size).also { server.input.readFully(it) }
                    server.output.write(body.reversedArray())
                    server.output.flush()
                }
                client
            },
            onOpened = {},
            authenticate = { end ->
                end.output.writeUTF("node-a")
                end.output.flush()
                check(end.input.readUTF() == "ack:node-a") { "handshake" }
                Closeable {}
            },
            verify = {},
            onCandidateFailed = { candidate, _ -> failed += candidate },
        )
        // Only the refused candidate reaches onCandidateFailed; the one that connected does not.
        assertEquals(listOf("guess"), failed)
        // The values run 0 to 250 and then repeat, so the reversed array differs from the original
        // and a plain echo would fail the check.
        val body = ByteArray(20_000) { (it % 251).toByte() }
        connection.output.writeInt(body.size)
        connection.output.write(body)
        connection.output.flush()
        val back = ByteArray(body.size).also { connection.input.readFully(it) }
        assertArrayEquals(body.reversedArray(), back)
        // The join comes first, so the listener has written everything before either end is
        // closed.
        listener?.join()
        session.close()
        connection.close()
    }

    @Test(timeout = 20_000)
    fun classicAttemptPastItsDeadlineIsClosedAndCounted() {
        val failures = mutableListOf<Exception>()
        try {
            // Once its only candidate fails, the call may throw IOException. The test tolerates
            // that and checks only the failure callback.
            connectAuthenticatedClassicCandidate(
                candidates = listOf("silent"),
                attemptTimeoutMs = { 200L },
                isCancelled = { false },
                open = { pair().first },
                onOpened = {},
                // The peer never answers: the deadline closes the socket under the blocked read.
                authenticate = { end -> end.input.readUTF(); Closeable {} },
                verify = {},
                onCandidateFailed = { _, error -> failures += error },
            )
        } catch (expected: IOException) {
        }
        // The 200 ms deadline closed the End under the blocked readUTF, and that one candidate was
        // counted once.
        assertEquals(1, failures.size)
    }

    @Test(timeout = 20_000)
    fun cocLinkSendsSdusWithinTheSocketLimitAndCarriesBytesBothWays() {
        val (a, b) = pair()
        val sizes = mutableListOf<Int>()
        // The socket's smaller packet limit bounds each SDU.
        val chunk = 251
        // Every write reaching the socket is one SDU.
        val counting = object : OutputStream() {
            // A single byte goes through the array overload, so it too is recorded as an SDU of
            // length 1.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(bytes: ByteArray, off: Int, len: Int) {
                sizes += len
                a.output.write(bytes, off, len)
            }
            override fun flush() = a.output.flush()
        }
        // Only the first end's stream is counted. The second writes straight to its pipe.
        val fromA = CocSduOutputStream(counting, chunk, 251, 500)
        val fromB = CocSduOutputStream(b.output, chunk, 251, 500)
        // At 251 bytes per write, 3,000 bytes need at least 12 writes, because 11 × 251 = 2,761.
        val one = ByteArray(3_000) { it.toByte() }
        val two = ByteArray(1_111) { (255 - it % 256).toByte() }
        fromA.write(one)
        fromA.flush()
        fromB.write(two)
        fromB.flush()
        // Both payloads are well under the 64 KiB pipe buffer, so writing and then reading on the
        // test thread cannot block.
        assertArrayEquals(one, ByteArray(one.size).also { b.input.readFully(it) })
        assertArrayEquals(two, ByteArray(two.size).also { a.input.readFully(it) })
        assertTrue(sizes.all { it <= 251 })
        // The sum matching 3,000 shows that what reached the socket is exactly the payload, with
        // no bytes added or dropped.
        assertEquals(one.size, sizes.sum())
    }
}
