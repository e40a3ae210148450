package com.example.bluetoothtest

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class Bmh3HandshakeTest {
    private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP, 1, 1, 2000, 2)

    private fun identity(): SigningIdentity = KeyPairSigningIdentity(
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair(),
    )

    private fun config(id: SigningIdentity) = Bmh3Config(Bmh3Purpose.END_TO_END, id, caps)

    /** Runs both sides over a pair of pipes, each framing messages as the link does. */
    private fun run(initiator: Bmh3Initiator, responder: Bmh3Responder): Pair<Bmh3Result, Bmh3Result> {
        val toResponder = PipedOutputStream()
        val toInitiator = PipedOutputStream()
        val initiatorChannel = Bmh3LinkChannel(PipedInputStream(toInitiator), toResponder)
        val responderChannel = Bmh3LinkChannel(PipedInputStream(toResponder), toInitiator)
        val pool = Executors.newFixedThreadPool(2)
        try {
            val answering = pool.submit<Bmh3Result> {
                responderChannel.send(responder.onMessage1(responderChannel.receive()))
                responder.onMessage3(responderChannel.receive())?.let(responderChannel::send)
                responder.result()
            }
            val calling = pool.submit<Bmh3Result> {
                initiatorChannel.send(initiator.message1())
                initiatorChannel.send(initiator.onMessage2(initiatorChannel.receive()))
                if (!initiator.isComplete) initiator.onMessage4(initiatorChannel.receive())
                initiator.result()
            }
            return calling.get(20, TimeUnit.SECONDS) to answering.get(20, TimeUnit.SECONDS)
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun bothSidesDeriveTheSameKeysAndContentCrosses() {
        val alice = identity()
        val bob = identity()
        for (initiatorFirst in listOf(false, true)) {
            val mode = if (initiatorFirst) Bmh3ResponderMode.CONTACTS_ONLY else Bmh3ResponderMode.EVERYONE
            val (i, r) = run(
                Bmh3Initiator(config(alice), mayRevealFirst = initiatorFirst),
                Bmh3Responder(config(bob), mode),
            )
            assertEquals(if (initiatorFirst) Bmh3Order.I_FIRST else Bmh3Order.R_FIRST, i.order)
            assertEquals(bob.nodeId, i.peer.nodeId)
            assertEquals(alice.nodeId, r.peer.nodeId)
            assertArrayEquals(i.sendKey, r.receiveKey)
            assertArrayEquals(i.receiveKey, r.sendKey)
            assertArrayEquals(i.exporter, r.exporter)
            assertFalse(i.sendKey.contentEquals(i.receiveKey))
            val sealed = EndToEndContentSealer(i.sendKey).seal(EndToEndContentType.STREAM_STATE, 0, byteArrayOf(7))
            val opened = EndToEndContentOpener(r.receiveKey).open(sealed)
            assertArrayEquals(byteArrayOf(7), opened.payload)
        }
    }

    @Test
    fun aContactTagUnderAnotherKeyIsNotAccepted() {
        val binding = ByteArray(11)
        val sent = Bmh3ContactTag(ByteArray(32) { 1 }, binding)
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
        message3[100] = (message3[100].toInt() xor 1).toByte()
        val failure = assertThrows(Bmh3Failure::class.java) { responder.onMessage3(message3) }
        assertEquals("block tag", failure.reason)
    }
}
