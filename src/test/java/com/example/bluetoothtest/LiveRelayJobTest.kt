package com.example.bluetoothtest

import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A broadcaster, a relay and a viewer joined by piped links on this machine: the app's hop
 * handshake secures each link, the end-to-end handshake crosses the relay untouched, and the
 * relay's [MeshRelayCore] forwards the broadcaster's sealed frames to the viewer.
 */
@RunWith(RobolectricTestRunner::class)
class LiveRelayJobTest {
    private val pool = Executors.newCachedThreadPool()
    private val caps = NodeCapabilities(
        NodeCapabilities.TRANSPORT_BLE_L2CAP or CallRenewalWire.CAPABILITY_BIT, 1, 1, 2_000, 2,
    )

    @After
    fun stop() {
        pool.shutdownNow()
        ViewerRecoveryMemory.clear()
    }

    private fun identity(): SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )

    /** A secured hop: [caller] dials, [answerer] accepts; returns (caller's end, answerer's end). */
    private fun link(caller: SigningIdentity, answerer: SigningIdentity): Pair<SecureBluetoothSession, SecureBluetoothSession> {
        val toAnswerer = PipedOutputStream()
        val toCaller = PipedOutputStream()
        val answerIn = PipedInputStream(toAnswerer, 1 shl 16)
        val callIn = PipedInputStream(toCaller, 1 shl 16)
        val answering = pool.submit<SecureBluetoothSession> {
            SecureBluetoothHandshake.respond(answerIn, toCaller, answerer, caps, buildTag = null)
        }
        val calling = SecureBluetoothHandshake.initiate(callIn, toAnswerer, caller, caps, buildTag = null)
        return calling to answering.get(20, TimeUnit.SECONDS)
    }

    private fun forwardOne(from: SecureBluetoothSession, to: SecureBluetoothSession) {
        val record = from.reader.read()
        to.writer.write(record.type, record.payload)
        to.writer.flush()
    }

    @Test
    fun framesReachTheViewerInOrderThroughTheRelayAndALostParentIsRecognised() {
        val source = identity()
        val relay = identity()
        val viewer = identity()
        // As the relay does: its child first, then the source.
        val (relayDown, viewerUp) = link(relay, viewer)
        val (sourceDown, relayUp) = link(source, relay)
        assertEquals(relay.nodeId, viewerUp.peerNodeId)
        assertEquals(source.nodeId, relayUp.peerNodeId)

        // The end-to-end hellos pass through the relay unopened.
        val viewerSide = pool.submit<EndToEndVideoSession> { EndToEndVideoHandshake.respond(viewerUp, viewer, caps) }
        val relayHello = pool.submit {
            forwardOne(relayUp, relayDown)
            forwardOne(relayDown, relayUp)
        }
        val sourceE2e = EndToEndVideoHandshake.initiate(sourceDown, source, caps)
        relayHello.get(20, TimeUnit.SECONDS)
        val viewerE2e = viewerSide.get(20, TimeUnit.SECONDS)
        assertEquals(viewer.nodeId, sourceE2e.peerNodeId)
        assertEquals(source.nodeId, viewerE2e.peerNodeId)

        // The relay: its core takes what the source sends and queues it for the viewer.
        val core = MeshRelayCore(relay.nodeId)
        core.addChild(viewer.nodeId)
        val frames = (0 until 12).map { i -> ByteArray(200 + i) { (i * 7 + it).toByte() } }
        pool.submit {
            try {
                while (true) {
                    val envelope = MeshEnvelopeCodec.decode(relayUp.reader.read().payload)
                    check(core.receive(relayUp.peerNodeId, envelope).rejected == null)
                }
            } catch (_: IOException) {
                // The parent link was cut.
            }
        }
        pool.submit {
            repeat(frames.size) {
                val envelope = core.take(viewer.nodeId) ?: return@submit
                relayDown.writer.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))
                relayDown.writer.flush()
            }
        }

        val streamId = UUID.randomUUID()
        frames.forEachIndexed { i, frame ->
            val sealed = sourceE2e.sealer.seal(EndToEndContentType.MEDIA_PACKET, if (i == 0) 2 else 0, frame)
            val envelope = MeshEnvelope(streamId, source.nodeId, i.toLong(), 8, 0, sealed)
            sourceDown.writer.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))
            sourceDown.writer.flush()
        }

        val received = pool.submit<List<ByteArray>> {
            frames.indices.map {
                val envelope = MeshEnvelopeCodec.decode(viewerUp.reader.read().payload)
                assertEquals(source.nodeId, envelope.sourceNodeId)
                // One hop spent at the relay.
                assertEquals(7, envelope.ttl)
                viewerE2e.opener.open(envelope.payload).payload
            }
        }.get(20, TimeUnit.SECONDS)
        received.forEachIndexed { i, bytes -> assertArrayEquals(frames[i], bytes) }

        // The relay's parent goes away: the viewer's link falls silent past the watch's limit...
        sourceDown.close()
        val watch = ViewerLinkSilenceWatch()
        val lastReadNs = 1_000_000_000L
        assertNull(watch.onTick(lastReadNs, lastReadNs, mediaStarted = true, silenceExpected = false))
        val silentMs = watch.onTick(lastReadNs + ViewerLinkSilenceWatch.SILENCE_NS, lastReadNs, true, false)
        assertEquals(8_000L, silentMs)
        // ...and it advertises a recovery hint that the broadcaster matches to the lost route.
        val viewerKey = viewerE2e.renewalKey!!
        ViewerRecoveryMemory.remember(relay.nodeId, viewerKey, logicalToken = 41)
        val viewerRdi = ByteArray(6) { it.toByte() }
        val hint = ViewerRecoveryMemory.hint(41, viewerRdi, routeToken = 7)!!
        val children = listOf(
            RecoveryMatching.Child("other", source.nodeId, ByteArray(32) { 1 }),
            RecoveryMatching.Child("via-relay", relay.nodeId, sourceE2e.renewalKey!!),
        )
        assertEquals("via-relay", RecoveryMatching.match(hint, 41, viewerRdi, 7, children))
        assertNull(RecoveryMatching.match(hint, 42, viewerRdi, 7, children))
        assertEquals(0, core.queueDepth(viewer.nodeId))
    }
}
