/*
 * Runs the store-and-forward layer end to end between StoreForwardNode instances. Each node lives
 * in its own temporary folder with a fresh signing identity, mailbox key and AES-GCM at-rest
 * cipher. Most tests join two nodes by a loopback TCP socket pair wrapped in
 * SecureBluetoothSession records, keyed with one random key per direction, so no handshake runs.
 * exchange() runs the responder's StoreForwardLinkSession on a thread and the initiator's on the
 * test thread, then returns both results. The tests cover delivery and receipts, the dial and
 * accept path through the real secure handshake, messaging v2 with files and read receipts,
 * carrying through a middle node, admission, refusal, rate limiting and protocol errors.
 */
package com.example.bluetoothtest

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Store-and-forward between nodes of the app's own code, each in its own folder, joined by
 * encrypted record links over loopback sockets.
 */
@RunWith(RobolectricTestRunner::class)
class StoreForwardExchangeTest {
    /**
     * TemporaryFolder removes the folders after each test. newFolder(name) refuses a name already
     * used in the same test, so the nodes in one test need distinct names.
     */
    @get:Rule val folders = TemporaryFolder()

    private val random = SecureRandom()

    private fun node(
        name: String,
        carrier: Boolean = false,
        cooldownMs: Long = 0L,
        v2: Boolean = false,
        identity: KeyPairSigningIdentity = KeyPairSigningIdentity(generateEcKeyPair()),
    ): StoreForwardNode {
        // The key is drawn once per node and captured by the lambda, so the node's cipher gets the
        // same key every time it asks.
        val key = ByteArray(32).also(random::nextBytes)
        // By default a node does not carry, has no exchange cooldown and has no messaging v2
        // setup.
        return StoreForwardNode.open(
            root = folders.newFolder(name),
            identity = identity,
            mailbox = SoftwareMailboxKey(generateEcKeyPair()),
            cipher = AesGcmAtRestCipher { key },
            limits = StoreForwardLimits(carrierEnabled = carrier, exchangeCooldownMs = cooldownMs),
            messagingV2 = if (v2) MessagingV2Setup(MessagingV2Limits(readReceipts = true)) else null,
        )
    }

    /**
     * Acceptance runs both ways. The strangers test adds only one direction and shows the bundle
     * refused.
     */
    private fun befriend(a: StoreForwardNode, b: StoreForwardNode) {
        a.contacts.addAccepted(b.ownCard, "b")
        b.contacts.addAccepted(a.ownCard, "a")
    }

    private fun text(body: String) =
        BundleMessage(MessageKind.TEXT, System.currentTimeMillis(), ByteArray(16), null, "text/plain", body.toByteArray())

    /** Both ends of one link: each side's reader opens what the other side's writer seals. */
    private class Link(val initiatorSide: Socket, val responderSide: Socket) {
        // There is one key per direction. keyOut seals what the initiator sends, and keyBack seals
        // what the responder sends.
        private val keyOut = ByteArray(32).also(SecureRandom()::nextBytes)
        private val keyBack = ByteArray(32).also(SecureRandom()::nextBytes)

        // The initiator reads with keyBack and writes with keyOut, and the responder swaps them.
        // If the swap were missing, each reader would try to open records with its own writer's
        // key. acceptStoreForward opens the reader to store-forward records.
        fun session(socket: Socket, peer: NodeId, initiator: Boolean) = SecureBluetoothSession(
            peerNodeId = peer,
            peerCapabilities = NodeCapabilities(0, 0, 0, 0, 0),
            reader = SecureRecordReader(socket.getInputStream(), if (initiator) keyBack else keyOut)
                .apply { acceptStoreForward = true },
            writer = SecureRecordWriter(socket.getOutputStream(), if (initiator) keyOut else keyBack),
        )
    }

    private fun link(): Link {
        // The server binds an ephemeral loopback port with a backlog of one. The client connects
        // before accept, so the queued connection lets accept return on this same thread. Closing
        // the server socket leaves both connected sockets open.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val client = Socket(InetAddress.getLoopbackAddress(), server.localPort)
            return Link(client, server.accept())
        }
    }

    /** Runs one exchange; returns the initiator's and the responder's results. */
    private fun exchange(a: StoreForwardNode, b: StoreForwardNode): Pair<StoreForwardSyncResult, StoreForwardSyncResult> {
        val link = link()
        val sideA = link.session(link.initiatorSide, b.nodeId, initiator = true)
        val sideB = link.session(link.responderSide, a.nodeId, initiator = false)
        var resultB: StoreForwardSyncResult? = null
        // The responder gets its own thread because each side blocks reading what the other
        // writes.
        val responder = thread {
            // shutdownOutput only half-closes. The initiator then reads end-of-stream, while this
            // side can still read until the test closes the socket.
            resultB = StoreForwardLinkSession(sideB, b, initiator = false, closeLink = { link.responderSide.shutdownOutput() }).run()
        }
        val resultA = StoreForwardLinkSession(sideA, a, initiator = true, closeLink = { link.initiatorSide.close() }).run()
        // The wait is bounded. If the responder has not finished by then, resultB is still null
        // and the !! below fails the test.
        responder.join(30_000)
        // Both sockets are closed here whatever each side's closeLink did.
        link.initiatorSide.close()
        link.responderSide.close()
        return resultA to resultB!!
    }

    @Test
    fun messageArrivesAndItsReceiptComesBack() {
        val a = node("a")
        val b = node("b")
        befriend(a, b)
        val sent = a.send(b.nodeId, text("hello over the mesh"))

        // a initiates and carries the bundle; b opens it and returns the local-delivery
        // acknowledgement in the same exchange.
        val (first, firstB) = exchange(a, b)
        assertEquals(StoreForwardSyncOutcome.COMPLETE, first.outcome)
        val opened = firstB.completed.filterIsInstance<StoreForwardCompletion.Opened>().single()
        assertEquals("hello over the mesh", String(opened.message.message.body))
        // DELIVERED_LOCAL came back: the sender knows its bundle was handed over.
        assertEquals(BundleState.HANDED, a.store.get(sent.idHex)?.state)

        // The receipt queued by the open travels on the next meeting.
        val (second, _) = exchange(b, a)
        assertEquals(StoreForwardSyncOutcome.COMPLETE, second.outcome)
        // The receipt moves the sender's bundle on from HANDED to DELIVERED.
        assertEquals(BundleState.DELIVERED, a.store.get(sent.idHex)?.state)
    }

    @Test
    fun theAppsLinkPathDialsAndAcceptsAnExchange() {
        // The identities are made here because the same one must sign both the node and its side
        // of the handshake.
        val idA = KeyPairSigningIdentity(generateEcKeyPair())
        val idB = KeyPairSigningIdentity(generateEcKeyPair())
        val a = node("a", identity = idA)
        val b = node("b", identity = idB)
        befriend(a, b)
        a.send(b.nodeId, text("over the app's link"))
        // StoreForwardLink.accept takes an Android context, which Robolectric's application
        // supplies.
        val context = org.robolectric.RuntimeEnvironment.getApplication()

        val link = link()
        var accepted: StoreForwardSyncResult? = null
        val responder = thread {
            // As the call listener takes an accepted link: the secure handshake, then the first record's dispatch.
            val side = link.responderSide
            // The responder handshake uses b's identity and advertises classic RFCOMM
            // capabilities.
            val session = SecureBluetoothHandshake.respond(
                side.getInputStream(), side.getOutputStream(), idB,
                LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM),
            )
            // The first record after the handshake decides the dispatch, and a dialed exchange
            // must open with STORE_FORWARD.
            val first = readFirstRecordForDispatch(session, acceptStoreForward = true, acceptRelaySetup = false)
            assertEquals(SecureRecordType.STORE_FORWARD, first.type)
            accepted = StoreForwardLink.accept(context, session, side, first, node = { b })
        }
        // dial runs the initiating handshake on the raw socket streams and then the exchange for
        // a.
        val result = StoreForwardLink.dial(
            link.initiatorSide.getInputStream(), link.initiatorSide.getOutputStream(), link.initiatorSide, a, idA,
        )
        responder.join(30_000)
        assertEquals(StoreForwardSyncOutcome.COMPLETE, result.outcome)
        assertEquals(StoreForwardSyncOutcome.COMPLETE, accepted?.outcome)
        // The first ten inbound archive entries hold exactly the one message, with its body
        // intact.
        assertEquals(listOf("over the app's link"), b.archive.page(0, 10, MessageDirection.IN).map { String(b.archive.load(it.bundleIdHex)!!.message.body) })
    }

    @Test
    fun aDialWhosePeerDropsInTheHandshakeClosesItsLink() {
        val identity = KeyPairSigningIdentity(generateEcKeyPair())
        val a = node("a", identity = identity)
        val link = link()
        // The far side goes away before answering the secure handshake.
        link.responderSide.close()
        val dialed = runCatching {
            StoreForwardLink.dial(
                link.initiatorSide.getInputStream(), link.initiatorSide.getOutputStream(), link.initiatorSide, a, identity,
            )
        }
        assertTrue(dialed.isFailure)
        // A failing dial still closes the socket it was handed.
        assertTrue(link.initiatorSide.isClosed)
    }

    @Test
    fun messagingV2DeliversATextAndAFileWholeAndReportsTheRead() {
        val a = node("a", v2 = true)
        val b = node("b", v2 = true)
        befriend(a, b)
        val note = a.v2!!.sendText(b.nodeId, "v2 hello")
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        // sendFile takes a function that opens the content plus its length, here 3,000 bytes.
        a.v2!!.sendFile(b.nodeId, { bytes.inputStream() }, bytes.size.toLong(), name = "notes.bin")

        val (first, atB) = exchange(a, b)
        assertEquals(StoreForwardSyncOutcome.COMPLETE, first.outcome)
        val got = atB.completed.filterIsInstance<StoreForwardCompletion.V2Message>().map { it.message }
        val text = got.single { it.kind == V2Kind.TEXT }
        assertEquals("v2 hello", text.text)
        val file = got.single { it.kind == V2Kind.ATTACHMENT }.attachment!!
        // Reading the full 3,000 bytes from offset 0 of b's vault shows that the file arrived
        // whole.
        assertArrayEquals(bytes, b.v2!!.vault.read(file.vaultId!!, 0, bytes.size))
        // The sender's thread entry is marked delivered by the end of the same exchange.
        assertTrue(a.v2!!.threads.get(note.id)!!.delivered)

        // Reading it queues a read receipt, which goes back at the next meeting.
        b.v2!!.markRead(text.id)
        // b initiates this time and carries the read receipt that markRead queued.
        exchange(b, a)
        assertTrue(a.v2!!.threads.get(note.id)!!.read)
    }

    @Test
    fun aMiddleNodeCarriesAMessageToAThirdNode() {
        // a and middle are carriers and c is not. middle is friends with nobody, so it takes a's
        // bundle only because it carries.
        val a = node("a", carrier = true)
        val middle = node("middle", carrier = true)
        val c = node("c")
        befriend(a, c)
        a.send(c.nodeId, text("carried"))

        val (_, atMiddle) = exchange(a, middle)
        // For middle, the whole exchange completed as a single Carried entry.
        assertEquals(listOf(StoreForwardCompletion.Carried), atMiddle.completed)
        val (_, atC) = exchange(middle, c)
        val opened = atC.completed.filterIsInstance<StoreForwardCompletion.Opened>().single()
        assertEquals("carried", String(opened.message.message.body))
        // The opened message names a as its peer, not middle, which only relayed it.
        assertEquals(a.nodeId.toString(), opened.message.peerNode)
    }

    @Test
    fun admissionTakesOnlyWhatIsForThisNodeAndStillLive() {
        val a = node("a")
        val b = node("b")
        befriend(a, b)
        val stored = a.send(b.nodeId, text("x"))
        // The summary entry describes a's stored bundle as a peer would see it, and b judges it
        // against its own tag table.
        val entry = a.summaryEntry(stored)
        val tags = b.tagTable()
        fun decide(e: SummaryEntry) = b.decide(e, a.nodeId, 0L, tags)

        // A fresh bundle for b is wanted in the inbox role, with the header still needed and every
        // chunk missing. That means the missing set has one bit for each chunk.
        val want = decide(entry) as StoreForwardAdmission.Want
        assertEquals(BundleRole.INBOX, want.role)
        assertTrue(want.needHeader)
        assertEquals(entry.chunkCount, want.missing.cardinality())
        val hour = StoreForwardFormat.hourOf(System.currentTimeMillis())
        // Each copy changes one field of the real entry, so each refusal below comes from that
        // field alone.
        fun copy(tag: ByteArray = entry.tag, expiry: Int = entry.expiryHour, chunks: Int = entry.chunkCount) =
            SummaryEntry(entry.bundleId, tag, entry.priorityClass, expiry, chunks, 0)
        // A bundle declaring 257 chunks is refused as too large.
        assertEquals(StoreForwardRefusal.TOO_LARGE, (decide(copy(chunks = 257)) as StoreForwardAdmission.Skip).reason)
        // An expiry three hours before the current hour is refused as expired.
        assertEquals(StoreForwardRefusal.EXPIRED, (decide(copy(expiry = hour - 3)) as StoreForwardAdmission.Skip).reason)
        // An unknown tag is someone else's mail, and this node does not carry.
        assertEquals(StoreForwardRefusal.NOT_FOR_ME, (decide(copy(tag = ByteArray(8))) as StoreForwardAdmission.Skip).reason)
    }

    @Test
    fun strangersRefuseEachOthersMailAndRepeatMeetingsAreRateLimited() {
        val a = node("a")
        // Only b has a cooldown, 60 seconds, and only a has added the other as a contact.
        val b = node("b", cooldownMs = 60_000L)
        a.contacts.addAccepted(b.ownCard, "b")
        a.send(b.nodeId, text("for b, but b does not know a"))

        val (_, atB) = exchange(a, b)
        // b holds no pair tag with a, and does not carry: the bundle is refused, nothing moves.
        assertEquals(1, atB.refusals[StoreForwardRefusal.NOT_FOR_ME])
        assertEquals(0, atB.chunksReceived)

        // This repeat meeting falls inside b's cooldown. Both ends report RATE_LIMITED, the
        // initiator included, although a has no cooldown of its own.
        val (again, againB) = exchange(a, b)
        assertEquals(StoreForwardSyncOutcome.RATE_LIMITED, againB.outcome)
        assertEquals(StoreForwardSyncOutcome.RATE_LIMITED, again.outcome)
    }

    @Test
    fun aMalformedFrameFailsTheSessionWithAProtocolError() {
        val a = node("a")
        val b = node("b")
        val link = link()
        // The initiator side is driven by hand, with no StoreForwardLinkSession, so it can send a
        // record the format rejects.
        val raw = link.session(link.initiatorSide, b.nodeId, initiator = true)
        val sideB = link.session(link.responderSide, a.nodeId, initiator = false)
        var result: StoreForwardSyncResult? = null
        val responder = thread {
            result = StoreForwardLinkSession(sideB, b, initiator = false, closeLink = { link.responderSide.close() }).run()
        }
        // The record type is right, but the payload is not in the store-forward wire format.
        raw.writer.write(SecureRecordType.STORE_FORWARD, "not a store-forward record".toByteArray())
        raw.writer.flush()
        // The peer is told why before the link closes.
        val done = StoreForwardWire.decode(raw.reader.read().payload) as StoreForwardMessage.Done
        responder.join(10_000)
        link.initiatorSide.close()
        assertEquals(StoreForwardDoneReason.ERROR, done.reason)
        assertEquals(StoreForwardSyncOutcome.FAILED, result!!.outcome)
        // The session fails with the decoder's magic-check message as its detail.
        assertEquals("Invalid store-forward magic", result!!.detail)
    }
}
