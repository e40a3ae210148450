/*
 * Builds secured hops from pairs of in-memory pipes, running one side of each handshake on a pool
 * thread, and chains them into helper and relay set-ups. The first test plays the caller on the
 * test thread while a pool task plays the helper, with a stub radio whose dial opens a real hop to
 * the contact. The other two tests put a BluetoothPrivateCallRelay between two hops and run the
 * end-to-end handshake, packets and a full call across it. Every cross-thread wait has a time
 * bound, so a stuck side fails the test instead of hanging it.
 */
package com.example.bluetoothtest

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Relayed calls between phones joined by piped links on this machine: a caller asks a helper to
 * seek its contact, the helper's search finds the contact's rotating offer and answers the setup
 * exchange; a relay forwards the call's end-to-end media both ways and nothing else.
 */
@RunWith(RobolectricTestRunner::class)
class RelayedCallJobTest {
    /**
     * Cached, so every blocking side (responder handshakes, the helper, the forwarder, readers)
     * gets its own thread; shutdownNow in stop interrupts any that are still waiting.
     */
    private val pool = Executors.newCachedThreadPool()
    // Bits 0x10 and 0x40 announce that a phone takes relay setup.
    private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP or 0x10 or 0x40, 1, 1, 2_000, 2)

    @After
    fun stop() {
        pool.shutdownNow()
    }

    private fun identity(): SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )

    /** A secured hop: [caller] dials, [answerer] accepts; returns (caller's end, answerer's end). */
    private fun link(
        caller: SigningIdentity,
        answerer: SigningIdentity,
        bmh3: Pair<Bmh3InitiatorOptions, Bmh3ResponderOptions>? = null,
    ): Pair<SecureBluetoothSession, SecureBluetoothSession> {
        // One pipe for each direction, each with a 65,536-byte (1 shl 16) buffer; a writer blocks
        // once its buffer is full, so each end needs its own thread.
        val toAnswerer = PipedOutputStream()
        val toCaller = PipedOutputStream()
        val answerIn = PipedInputStream(toAnswerer, 1 shl 16)
        val callIn = PipedInputStream(toCaller, 1 shl 16)
        // The responder must run on the pool: initiate below blocks on this thread until it gets
        // an answer, so running both sides on one thread would deadlock.
        val answering = pool.submit<SecureBluetoothSession> {
            SecureBluetoothHandshake.respond(answerIn, toCaller, answerer, caps, buildTag = null, bmh3 = bmh3?.second)
        }
        val calling = SecureBluetoothHandshake.initiate(callIn, toAnswerer, caller, caps, buildTag = null, bmh3 = bmh3?.first)
        return calling to answering.get(20, TimeUnit.SECONDS)
    }

    /**
     * Only the consent bit changes between offers; the other fields are fixed, and the rotating
     * version marks the id as a rotating one.
     */
    private fun rotatingOffer(rdi: ByteArray, consent: Boolean) = DiscoveryAnnouncement(
        rdi, 0x41, if (consent) RelayedCalls.CONSENT_BIT else 0, 0, 0, 0,
        version = DiscoveryAnnouncement.ROTATING_VERSION,
    )

    /** The helper's radio: what its scan saw, and which addresses it dialed. */
    private inner class Radio(
        private val seen: List<SeenOffer<String>>,
        private val dialOne: (SeenOffer<String>) -> Unit,
    ) : RelaySeekSearch.Effects<String> {
        val dialed = CopyOnWriteArrayList<String>()
        override fun offers(sinceMs: Long) = seen.filter { it.lastSeenMs >= sinceMs }
        override fun scan(untilMs: Long, done: () -> Boolean) = 0L
        override fun stopped() = false
        override fun isOwnId(rdi: ByteArray) = false
        override fun dialTarget(offer: SeenOffer<String>, allowRetry: Boolean, attempts: (Int) -> Unit): RelaySeekSearch.DialResult {
            dialed += offer.address
            attempts(1)
            dialOne(offer)
            return RelaySeekSearch.DialResult.LINKED
        }
        override fun dialChild(offer: SeenOffer<String>, remainingMs: Int, allowRetry: Boolean, attempts: (Int) -> Unit) =
            RelaySeekSearch.ChildResult.Closed
    }

    @Test
    fun aSeekThroughAHelperFindsTheContactsRotatingOfferAndSetsUpTheRoute() {
        val caller = identity()
        val helper = identity()
        val contact = identity()
        // Both openings share this wall-clock epoch and index 0; each one gets its own random
        // 32-byte salt, so every call to opening gives a different id for the same identity.
        val epoch = RotatingDiscoveryIds.wallEpoch(DiscoverySelectionCheck.systemUnixSeconds())
        fun opening(of: SigningIdentity): OpeningEntry {
            val salt = ByteArray(32).also(SecureRandom()::nextBytes)
            return OpeningEntry(RotatingDiscoveryIds.rdi(of.nodeId.toByteArray(), epoch, 0, salt), epoch, 0, salt)
        }
        val helperOpening = opening(helper)
        val contactRdi = opening(contact).rdi
        // The helper announces seek support on the links it answers.
        val (callerEnd, helperEnd) = link(caller, helper, Bmh3InitiatorOptions() to Bmh3ResponderOptions().apply { relaySeek = { RelaySeek.FEATURE_SEEK_V1 } })
        assertEquals(RelaySeek.FEATURE_SEEK_V1, callerEnd.peerRelaySeek)

        // The helper: takes the seek off its parent link, searches, dials the match, answers.
        val helperSide = pool.submit<Radio> {
            // Takes the first record with relay setup allowed and store-and-forward refused; if
            // the decode does not give a Seek, the cast throws and the later get fails the test.
            val record = readFirstRecordForDispatch(helperEnd, acceptStoreForward = false, acceptRelaySetup = true)
            val seek = RelaySetupCodec.decode(record.payload, acceptSeek = true) as RelaySetupMessage.Seek
            val now = System.currentTimeMillis()
            val stranger = ByteArray(6) { 9 }
            // The stranger and the non-consenting contact both have a stronger signal than the
            // consenting contact (-40 and -30 against -60), so the single dial shows that signal
            // strength is not what picks the target. dialOne opens a real hop from the helper to
            // the contact.
            val radio = Radio(
                listOf(
                    SeenOffer("stranger", "AA:00", rotatingOffer(stranger, true), -40, now, now, 2),
                    SeenOffer("contact-no-consent", "AA:01", rotatingOffer(contactRdi, false), -30, now, now, 2),
                    SeenOffer("contact", "AA:02", rotatingOffer(contactRdi, true), -60, now, now, 1),
                ),
            ) { link(helper, contact) }
            // Every search limit comes from the decoded seek, with its deadline set to now plus
            // the seek's remaining time and the wall clock as the time source.
            val search = RelaySeekSearch(
                seek.budget, seek.nonce, seek.token, null, seek.skip,
                now + seek.remainingMs, System::currentTimeMillis, RelaySeekSearch.Config(), radio,
            )
            val outcome = search.run() as RelaySeekSearch.Outcome.TargetLinked
            assertEquals("contact", outcome.offer.peer)
            // A linked target is the last hop: the helper counts itself as the one relay.
            RelaySetupExchange.writeMessage(helperEnd, RelaySetupMessage.Ready(seek.setupId, 1))
            // Returned so that the test thread can read the dialed addresses after get.
            radio
        }

        val nonce = RelaySeek.newNonce()
        // The token is built from the nonce and the contact's rotating id; the helper is handed
        // only the token and the nonce, yet it matches the contact's offer.
        val seek = RelaySetupMessage.Seek(1, 15_000, RelaySetupCodec.newSetupId(), nonce, RelaySeek.token(nonce, contactRdi))
        val route = RelayRoute(contactRdi, helperOpening.rdi, 1, rotating = true)
        // The list holds the helper's opening, which the helper's end of the hop has to match; the
        // relay count returned here comes from the helper's Ready message.
        val relays = RelaySetupExchange.requestSeek(callerEnd, route, seek, listOf(helperOpening)) { callerEnd.close() }
        assertEquals(1, relays)
        // Only the consenting offer whose rotating id matches the token was dialed, without a scan.
        assertEquals(listOf("AA:02"), helperSide.get(30, TimeUnit.SECONDS).dialed)

        // A phone that the caller's opening does not reveal as the chosen helper gets no seek.
        val failure = assertThrows(RelaySetupFailedException::class.java) {
            // This uses a fresh opening of the contact instead of the helper's, so the hop does
            // not bind to it; the failure reports child authentication with the seek outcome
            // "binding".
            RelaySetupExchange.requestSeek(callerEnd, route, seek, listOf(opening(contact))) {}
        }
        assertEquals(RelaySetupFailure.CHILD_AUTHENTICATION, failure.reason)
        assertEquals("binding", failure.seekOutcome)
    }

    @Test
    fun aRelayForwardsTheCallsEndToEndMediaBothWaysAndStopsOnAnyOtherRecord() {
        val caller = identity()
        val relayId = identity()
        val callee = identity()
        // The relay identity answers the caller's hop and dials the callee's hop, so it sits
        // between the two.
        val (callerEnd, relayUp) = link(caller, relayId)
        val (relayDown, calleeEnd) = link(relayId, callee)
        val stopped = AtomicBoolean(false)
        val relay = BluetoothPrivateCallRelay({}, { stopped.set(true) })
        // Sets running before forwarding starts, so the later assertFalse shows that forwarding
        // itself cleared it.
        relay.markStartedForTest()
        val parentClosed = AtomicBoolean(false)
        val readyRelays = AtomicInteger(-1)
        // Forwards between the parent and child hops on a pool thread; the ready callback receives
        // the relay count, and the parent callback records that the parent was closed.
        val forwarding = pool.submit {
            relay.forwardOnDemand(
                BluetoothPrivateCallRelay.OnDemandParent(relayUp, { parentClosed.set(true) }),
                relayDown, 0, AtomicBoolean(false), { readyRelays.set(it) },
            )
        }

        // The end-to-end handshake crosses the relay unopened: each end authenticates the other.
        val calleeSide = pool.submit<EndToEndVideoSession> { EndToEndVideoHandshake.respond(calleeEnd, callee, caps) }
        val callerE2e = EndToEndVideoHandshake.initiate(callerEnd, caller, caps)
        val calleeE2e = calleeSide.get(20, TimeUnit.SECONDS)
        assertEquals(callee.nodeId, callerE2e.peerNodeId)
        assertEquals(caller.nodeId, calleeE2e.peerNodeId)
        // Starts at -1, so reading 1 shows that the ready callback ran with one relay.
        assertEquals(1, readyRelays.get())

        // Eight payloads of 120 to 127 bytes, each with its own byte pattern (i * 5 + index), so
        // any reordering or mix-up between packets fails the comparison.
        val packets = (0 until 8).map { i -> ByteArray(120 + i) { (i * 5 + it).toByte() } }
        packets.forEachIndexed { i, payload ->
            EndToEndStreamProtocol.writePacket(callerEnd.writer, callerE2e.sealer, if (i == 0) 2 else 0, i * 20_000L, payload)
            callerEnd.writer.flush()
        }
        val received = pool.submit<List<StreamProtocol.Packet>> {
            packets.indices.map { EndToEndStreamProtocol.readPacket(calleeEnd.reader, calleeE2e.opener) }
        }.get(20, TimeUnit.SECONDS)
        received.forEachIndexed { i, packet ->
            assertArrayEquals(packets[i], packet.payload)
            assertEquals(i * 20_000L, packet.presentationTimeUs)
        }
        // The callee's answer travels back to the caller.
        EndToEndStreamProtocol.writePacket(calleeEnd.writer, calleeE2e.sealer, 2, 7L, byteArrayOf(1, 2, 3))
        calleeEnd.writer.flush()
        val answer = pool.submit<StreamProtocol.Packet> {
            EndToEndStreamProtocol.readPacket(callerEnd.reader, callerE2e.opener)
        }.get(20, TimeUnit.SECONDS)
        assertArrayEquals(byteArrayOf(1, 2, 3), answer.payload)

        // A record that is not end-to-end call traffic ends the relay instead of crossing it.
        callerEnd.writer.write(SecureRecordType.MESH_ENVELOPE, ByteArray(16))
        callerEnd.writer.flush()
        forwarding.get(20, TimeUnit.SECONDS)
        assertFalse(relay.running.get())
        assertTrue(parentClosed.get())
    }

    @Test
    fun aCallBetweenTwoPhonesThroughARelayIsAnsweredWithAudioBothWays() {
        val (ana, relayId, ben) = listOf(identity(), identity(), identity())
        val (anaEnd, relayUp) = link(ana, relayId)
        val (relayDown, benEnd) = link(relayId, ben)
        // No-op callbacks: this test checks only the call, not the relay's stop.
        val relay = BluetoothPrivateCallRelay({}, {})
        relay.markStartedForTest()
        pool.submit {
            relay.forwardOnDemand(BluetoothPrivateCallRelay.OnDemandParent(relayUp, {}), relayDown, 0, AtomicBoolean(false), {})
        }
        val anaScreen = PrivateCallEngineTest.Screen()
        val benScreen = PrivateCallEngineTest.Screen()
        // Ben's side runs on the pool because its respond call blocks until Ana's initiate on this
        // thread reaches it through the relay.
        val benCall = pool.submit<AndroidPrivateVideoCall> {
            AndroidPrivateVideoCall.incoming(
                benEnd, EndToEndVideoHandshake.respond(benEnd, ben, caps), {}, VoiceCallNegotiation.incoming(true),
                BluetoothTransportOption.BLE_L2CAP, benScreen,
            )
        }
        // Ana dials a voice call across one relay hop.
        val anaCall = AndroidPrivateVideoCall.dial(
            anaEnd, EndToEndVideoHandshake.initiate(anaEnd, ana, caps), {}, VoiceCallNegotiation.outgoing(true, CallType.VOICE),
            BluetoothTransportOption.BLE_L2CAP, anaScreen, relayHops = 1,
        )
        val callee = benCall.get(20, TimeUnit.SECONDS)
        // The callee knows who called: the end-to-end handshake crossed the relay unopened.
        assertEquals(ana.nodeId, callee.endToEnd.peerNodeId)
        // Answering only after the caller's screen shows ringing ensures the call offer has
        // already crossed the relay.
        anaScreen.awaitPhase(PrivateCallPhase.OUTGOING_RINGING)
        assertTrue(callee.answer())
        anaScreen.awaitPhase(PrivateCallPhase.ACTIVE)
        // One-byte audio packets, 7 from Ana and 8 from Ben; each screen's queue is polled with a
        // 20 s bound.
        assertTrue(anaCall.sendMedia(StreamProtocol.Packet(StreamProtocol.FLAG_AUDIO, 20_000L, byteArrayOf(7))))
        assertTrue(callee.sendMedia(StreamProtocol.Packet(StreamProtocol.FLAG_AUDIO, 20_000L, byteArrayOf(8))))
        assertEquals(7, benScreen.packets.poll(20, TimeUnit.SECONDS)!!.payload[0].toInt())
        assertEquals(8, anaScreen.packets.poll(20, TimeUnit.SECONDS)!!.payload[0].toInt())
        // The hang-up crosses the relay, and Ben's screen reports this end text.
        anaCall.hangUp()
        assertEquals("Peer's phone ended the call", benScreen.awaitEnd())
    }
}
