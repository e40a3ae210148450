/*
 * Runs the end-to-end handshake between two endpoints over one hop link made of piped streams. The
 * test then checks that each side learns the other's fingerprint and that sealed content crosses
 * the link. Responder and initiator must run at the same time on the two-thread pool, since each
 * blocks reading the other's records. `PersonPolicy` and `PeerIdentityGate` hold state shared
 * between tests, so `tearDown` resets them after each test. The last test feeds a record writer
 * through a stream that fails, to show that a failed write still spends its sequence.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two endpoints agree on end-to-end keys over a secure link of piped streams, as a stream or call does. */
class EndToEndSessionTest {
    private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP, 1, 1, 2000, 2)
    private val alice = identity()
    private val bob = identity()
    /**
     * Two threads let `respond` and `initiate` block on each other without deadlocking the test
     * thread.
     */
    private val pool = Executors.newFixedThreadPool(2)

    private fun identity(): SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )

    @After
    fun tearDown() {
        // `shutdownNow` interrupts a handshake thread still blocked on a pipe, such as the refused
        // caller's.
        pool.shutdownNow()
        // Without this reset, the block list installed by the blocked-caller test would carry into
        // later tests.
        PersonPolicy.resetForTest()
        PeerIdentityGate.clearForWipe()
    }

    /** Alice's and Bob's ends of one link, each sealed hop-by-hop with its own direction's key. */
    private fun links(): Pair<SecureBluetoothSession, SecureBluetoothSession> {
        val toBob = PipedOutputStream()
        val toAlice = PipedOutputStream()
        // Each direction has its own hop key. A reader takes the key of the writer facing it, so
        // `bobToAlice` both seals Bob's writes and opens Alice's reads.
        val aliceToBob = ByteArray(32) { 1 }
        val bobToAlice = ByteArray(32) { 2 }
        val aliceLink = SecureBluetoothSession(
            bob.nodeId, caps, SecureRecordReader(PipedInputStream(toAlice, 1 shl 16), bobToAlice),
            SecureRecordWriter(toBob, aliceToBob),
        )
        val bobLink = SecureBluetoothSession(
            alice.nodeId, caps, SecureRecordReader(PipedInputStream(toBob, 1 shl 16), aliceToBob),
            SecureRecordWriter(toAlice, bobToAlice),
        )
        return aliceLink to bobLink
    }

    @Test
    fun endpointsAgreeAndSealedContentCrossesTheLink() {
        val (aliceLink, bobLink) = links()
        val answering = pool.submit<EndToEndVideoSession> {
            // Bob reads the initiator's first record before calling `respond`, and hands that
            // record in.
            Bmh3EndpointHandshake.respond(bobLink, bobLink.reader.read(), bob, caps, Bmh3ResponderOptions())
        }
        val calling = pool.submit<EndToEndVideoSession> {
            Bmh3EndpointHandshake.initiate(aliceLink, alice, caps, Bmh3InitiatorOptions())
        }
        // The 20-second limit turns a stalled handshake into a test failure instead of a hang.
        val aliceSession = calling.get(20, TimeUnit.SECONDS)
        val bobSession = answering.get(20, TimeUnit.SECONDS)
        assertEquals(IdentityFingerprint.of(bob), aliceSession.peerFingerprint)
        assertEquals(IdentityFingerprint.of(alice), bobSession.peerFingerprint)
        // The end-to-end sealed bytes ride as the payload of a hop record, so they are sealed
        // twice on this link.
        aliceLink.writer.write(
            SecureRecordType.END_TO_END_CONTENT,
            aliceSession.sealer.seal(EndToEndContentType.STREAM_STATE, 0, byteArrayOf(4, 2)),
        )
        // Without the flush, the record may stay buffered and Bob's read would block.
        aliceLink.writer.flush()
        val record = bobLink.reader.read()
        assertEquals(SecureRecordType.END_TO_END_CONTENT, record.type)
        assertArrayEquals(byteArrayOf(4, 2), bobSession.opener.open(record.payload).payload)
    }

    @Test
    fun aBlockedCallerIsRefusedByTheAnsweringEndpoint() {
        // Puts Alice's fingerprint in the policy set before the handshake, and the test expects
        // Bob to refuse her.
        PersonPolicy.installForTest(setOf(IdentityFingerprint.of(alice)))
        val (aliceLink, bobLink) = links()
        val answering = pool.submit<EndToEndVideoSession> {
            Bmh3EndpointHandshake.respond(bobLink, bobLink.reader.read(), bob, caps, Bmh3ResponderOptions())
        }
        // `runCatching` absorbs Alice's failure once Bob stops answering, and her result is never
        // checked.
        pool.submit { runCatching { Bmh3EndpointHandshake.initiate(aliceLink, alice, caps, Bmh3InitiatorOptions()) } }
        val refused = assertThrows(ExecutionException::class.java) { answering.get(20, TimeUnit.SECONDS) }
        // The future wraps Bob's `SecurityException` in an `ExecutionException`.
        assertTrue(refused.cause is SecurityException)
    }

    @Test
    fun aRecordWhoseWriteFailedLeavesItsNonceToNoLaterRecord() {
        val writes = mutableListOf<ByteArray>()
        var linkUp = false
        // The stream keeps every chunk it is handed, even while the link is down, and then throws.
        // So the failed record's header can still be inspected.
        val output = object : OutputStream() {
            // Single-byte writes go through the array overload, so they are captured too.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                writes += b.copyOfRange(off, off + len)
                if (!linkUp) throw IOException("Link dropped")
            }
        }
        val writer = SecureRecordWriter(output, ByteArray(32) { 1 })
        assertThrows(IOException::class.java) { writer.write(SecureRecordType.END_TO_END_CONTENT, byteArrayOf(4, 2)) }
        linkUp = true
        writer.write(SecureRecordType.END_TO_END_CONTENT, byteArrayOf(4, 2))
        // Each record's nonce is its header's sequence.
        val sequences = writes.mapNotNull { runCatching { SecureRecordProtocol.decodeHeader(it.copyOf(SecureRecordProtocol.HEADER_BYTES)).sequence }.getOrNull() }
        assertEquals(listOf(0L, 1L), sequences)
    }
}
