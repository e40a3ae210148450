/*
 * Plays the receiving phone against a real BluetoothVideoSender whose Wi-Fi dial returns a pair of
 * in-memory pipes, one per direction. After connect returns, the test thread answers the hop
 * handshake, builds the end-to-end handshake on top of it, and reads the header, media and state
 * messages through an EndToEndStreamReader. The sender reports back only through callbacks, which
 * count down latches or append to a locked status list that the assertions then read. The second
 * test gives an advertised prefix the receiver does not match and expects a removal with no
 * authentication.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A live stream from [BluetoothVideoSender] to a receiver over a piped link (handed to the sender
 * as its Wi-Fi dial): hop and end-to-end handshakes, the header, frames in order, the join
 * key-frame request and the acknowledged end.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothVideoSenderTest {
    /**
     * Runs endStream off the test thread, because that call waits for an acknowledgement that only
     * the test thread can send; shutdownNow in stop interrupts it if it is still waiting.
     */
    private val pool = Executors.newCachedThreadPool()
    // A viewer, with no viewers of its own (a relay's count of two or more asks for the group setup).
    private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP, 1, 1, 2_000, 0)
    private val receiver: SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )
    /**
     * Bytes the sender writes here arrive at receiverIn, and the receiver's replies to toSender
     * arrive at senderIn; each pipe buffers 65,536 bytes before a writer blocks.
     */
    private val toReceiver = PipedOutputStream()
    private val toSender = PipedOutputStream()
    private val receiverIn = PipedInputStream(toReceiver, 1 shl 16)
    private val senderIn = PipedInputStream(toSender, 1 shl 16)
    /**
     * Each latch starts at one and is counted down by one of the callbacks passed in sender().
     */
    private val removed = CountDownLatch(1)
    private val authenticated = CountDownLatch(1)
    private val joinKeyFrame = CountDownLatch(1)
    /**
     * Appends happen under this list's lock from the sender's callback, and the assertion reads it
     * under the same lock.
     */
    private val statuses = mutableListOf<String>()

    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    @After
    fun stop() {
        pool.shutdownNow()
        TestAndroidKeyStore.uninstall()
    }

    private fun sender() = BluetoothVideoSender(
        8,
        { synchronized(statuses) { statuses += it } },
        { removed.countDown() },
        {},
        { joinKeyFrame.countDown() },
        { 0 },
        false,
        false,
        {},
    )

    private fun connect(sender: BluetoothVideoSender, advertisedPrefix: ByteArray) = sender.connect(
        RuntimeEnvironment.getApplication(),
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
        VideoCodec("VP9", "video/x-vnd.on2.vp9", 2, "c2.android.vp9.encoder", false, false, null, emptySet(), null),
        VideoSettings(VideoResolution(640, 480, "480p"), 30, 1_000_000, 200),
        BluetoothTransportOption.BLE_L2CAP,
        90,
        advertisedPrefix,
        false,
        BlePhyPreference.entries.first(),
        false,
        false,
        VideoStreamIoConfig(),
        null,
        null,
        null,
        {
            // Closing the connection closes both the sender's read pipe and its write pipe, so a
            // blocked read on either side ends.
            WifiNativeConnection(senderIn, toReceiver, {
                senderIn.close()
                toReceiver.close()
            }, "test")
        },
    ) { authenticated.countDown() }

    @Test
    fun framesReachTheReceiverInOrderAndTheEndIsAcknowledged() {
        val sender = sender()
        // The advertised prefix is the first six bytes of the receiver's own node id, so the
        // identity check after the handshake passes.
        connect(sender, receiver.nodeId.toByteArray().copyOf(6))
        val hop = SecureBluetoothHandshake.respond(receiverIn, toSender, receiver, caps, buildTag = null)
        val endToEnd = EndToEndVideoHandshake.respond(hop, receiver, caps)
        val reader = EndToEndStreamReader(hop.reader, endToEnd.opener, endToEnd.peerNodeId)
        // The codec id 2 and rotation 90 come from the VideoCodec and the rotation argument given
        // in connect.
        val header = reader.readHeader()
        assertEquals(2, header.codecId)
        assertEquals(90, header.rotationDegrees)
        assertTrue(authenticated.await(10, TimeUnit.SECONDS))
        assertEquals(receiver.nodeId, sender.authenticatedPeerNode())

        // The receiver's first key-frame request is its join.
        EndToEndStreamProtocol.writeKeyFrameRequest(hop.writer, endToEnd.sealer)
        // Flush pushes the sealed request out of the writer's buffer; without it the join latch
        // would not fire.
        hop.writer.flush()
        assertTrue(joinKeyFrame.await(10, TimeUnit.SECONDS))

        // Frame i is 300+i bytes, and byte j is (i*11+j) truncated to a byte, so frame 2 is 302
        // bytes starting 22, 23, …; distinct sizes and contents expose any reordering.
        val frames = (0 until 6).map { i -> ByteArray(300 + i) { (i * 11 + it).toByte() } }
        // Only frame 0 carries the key-frame flag, and timestamps step by 33,000 µs, from 0 to
        // 165,000.
        frames.forEachIndexed { i, frame -> sender.send(if (i == 0) StreamProtocol.FLAG_KEY_FRAME else 0, i * 33_000L, frame) }
        frames.forEachIndexed { i, frame ->
            val packet = (reader.readStreamContent() as ReceivedStreamContent.Media).packet
            assertEquals(i * 33_000L, packet.presentationTimeUs)
            assertArrayEquals(frame, packet.payload)
        }

        // The end goes out as a state, and the sender waits for the receiver's acknowledgement.
        val ending = pool.submit { sender.endStream() }
        assertEquals(StreamLifecycleState.ENDED, (reader.readStreamContent() as ReceivedStreamContent.State).state)
        EndToEndStreamProtocol.writeStreamEndAck(hop.writer, endToEnd.sealer)
        hop.writer.flush()
        // Fails if endStream has not returned within one second of the acknowledgement.
        ending.get(1, TimeUnit.SECONDS)
        assertTrue(removed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun aReceiverOtherThanTheAdvertisedOneIsRefused() {
        val sender = sender()
        // Six bytes of 7 rather than the receiver's id prefix, so the authenticated peer does not
        // match what was advertised.
        connect(sender, ByteArray(6) { 7 })
        SecureBluetoothHandshake.respond(receiverIn, toSender, receiver, caps, buildTag = null)
        assertTrue(removed.await(10, TimeUnit.SECONDS))
        // A count still at one means the authentication callback never ran.
        assertEquals(1L, authenticated.count)
        assertTrue(synchronized(statuses) { statuses.any { "identity changed" in it } })
    }
}
