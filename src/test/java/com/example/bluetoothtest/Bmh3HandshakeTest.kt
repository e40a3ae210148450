/*
 * Exercises the Bmh3 handshake in two ways: it runs the full initiate and respond drivers against
 * each other on two threads over pipes, and it calls the Bmh3Initiator and Bmh3Responder message
 * steps directly in order, 1 → 2 → 3. Each refusal case checks the reason string carried by the
 * Bmh3Failure that is thrown.
 */
package com.example.bluetoothtest

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Bmh3HandshakeTest {
    private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP, 1, 1, 2000, 2)

    private fun identity(): SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )

    private fun config(id: SigningIdentity) = Bmh3Config(Bmh3Purpose.END_TO_END, id, caps)

    /** Runs the app's two handshake drivers against each other over a pair of pipes. */
    private fun run(
        alice: SigningIdentity,
        bob: SigningIdentity,
        initiator: Bmh3InitiatorOptions,
        responder: Bmh3ResponderOptions,
    ): Pair<Bmh3Result, Bmh3Result> {
        // Each channel reads from the pipe the other side writes, so the two drivers exchange
        // messages only with each other.
        val toResponder = PipedOutputStream()
        val toInitiator = PipedOutputStream()
        val initiatorChannel = Bmh3LinkChannel(PipedInputStream(toInitiator), toResponder)
        val responderChannel = Bmh3LinkChannel(PipedInputStream(toResponder), toInitiator)
        val pool = Executors.newFixedThreadPool(2)
        try {
            // The responder driver is handed the first message already received, so this thread
            // reads it before calling respond.
            val answering = pool.submit<Bmh3Result> {
                val first = responderChannel.receive()
                Bmh3Driver.respond(Bmh3Purpose.END_TO_END, responderChannel, first, bob, caps, responder, "test")
            }
            val calling = pool.submit<Bmh3Result> {
                Bmh3Driver.initiate(Bmh3Purpose.END_TO_END, initiatorChannel, alice, caps, initiator, "test")
            }
            // A driver's Bmh3Failure surfaces here wrapped in ExecutionException; the initiator's
            // result is awaited first, so its failure is thrown before the responder's is read.
            return calling.get(20, TimeUnit.SECONDS) to answering.get(20, TimeUnit.SECONDS)
        } finally {
            // Interrupts a thread still blocked on a pipe after the other side has failed.
            pool.shutdownNow()
        }
    }

    @Test
    fun theInitiatorRefusesAResponderThatIsNotTheExpectedContact() {
        val expected = identity()
        // The tag names expected's node id, but run gives both sides fresh identities, so the
        // responder can never be that contact.
        val options = Bmh3InitiatorOptions(
            contactTag = Bmh3ContactTag(ByteArray(32) { 1 }, ByteArray(11), expectedPeer = expected.nodeId),
        )
        val failure = assertThrows(ExecutionException::class.java) {
            run(identity(), identity(), options, Bmh3ResponderOptions())
        }
        assertEquals("not the expected contact", (failure.cause as Bmh3Failure).reason)
    }

    @Test
    fun aContactTagUnderAnotherKeyIsNotAccepted() {
        val binding = ByteArray(11)
        val sent = Bmh3ContactTag(ByteArray(32) { 1 }, binding)
        // Shares the binding with the sent tag but uses a different 32-byte key, so it cannot
        // match.
        val known = Bmh3ContactTag(ByteArray(32) { 2 }, binding)
        val initiator = Bmh3Initiator(config(identity()), contactTag = sent)
        val responder = Bmh3Responder(config(identity()), Bmh3ResponderMode.CONTACTS_ONLY, tagChecks = listOf(known))
        // An unmatched tag leaves the stranger to speak first, which this initiator never allows.
        val failure = assertThrows(Bmh3Failure::class.java) { responder.onMessage1(initiator.message1()) }
        assertEquals("order conflict", failure.reason)
    }

    @Test
    fun aTamperedIdentityBlockFailsTheHandshake() {
        val initiator = Bmh3Initiator(config(identity()))
        val responder = Bmh3Responder(config(identity()))
        val message2 = responder.onMessage1(initiator.message1())
        val message3 = initiator.onMessage2(message2)
        // Flips the low bit of byte 100 of message 3; the responder then fails with the reason
        // "block tag".
        message3[100] = (message3[100].toInt() xor 1).toByte()
        val failure = assertThrows(Bmh3Failure::class.java) { responder.onMessage3(message3) }
        assertEquals("block tag", failure.reason)
    }
}
