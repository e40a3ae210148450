/*
 * Runs two AndroidPrivateVideoCall engines in one JVM over a loopback TCP socket. Each side first
 * runs SecureBluetoothHandshake and then EndToEndVideoHandshake, as dialLink and answerLink do.
 * Each engine reports to its own Screen, whose blocking queues let the test thread wait up to 5 s
 * for phases, packets, headers and end messages. Both engines read the test's clockMs as their
 * clock, so ring timeouts are reached by raising that field rather than by waiting. connect
 * returns only once the caller is ringing and the callee engine exists.
 */
package com.example.bluetoothtest

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

/** Two call engines, one a phone, joined over a loopback socket secured as the app secures a link. */
class PrivateCallEngineTest {
    companion object {
        /**
         * The same capabilities are announced by both phones in both handshakes.
         */
        private val caps = NodeCapabilities(NodeCapabilities.TRANSPORT_BLE_L2CAP or 0x10 or 0x40, 1, 1, 2_000, 2)

        /**
         * Each call makes a fresh EC key pair, so the two phones never share an identity.
         */
        fun identity(): SigningIdentity = KeyPairSigningIdentity(
            generateEcKeyPair(),
        )

        /** The dialling phone's secure session over [input]/[output], then the call's end-to-end keys. */
        fun dialLink(input: InputStream, output: OutputStream, me: SigningIdentity = identity()) =
            SecureBluetoothHandshake.initiate(input, output, me, caps, buildTag = null).let { it to EndToEndVideoHandshake.initiate(it, me, caps) }

        /** The answering phone's side of [dialLink]. */
        fun answerLink(input: InputStream, output: OutputStream, me: SigningIdentity = identity()) =
            SecureBluetoothHandshake.respond(input, output, me, caps, buildTag = null).let { it to EndToEndVideoHandshake.respond(it, me, caps) }
    }

    /** What one phone's screen heard from its call. */
    class Screen : AndroidPrivateVideoCall.Listener {
        /**
         * awaitPhase consumes from this queue, so a phase taken by one wait cannot be awaited
         * again.
         */
        val phases = LinkedBlockingQueue<PrivateCallPhase>()
        val packets = LinkedBlockingQueue<StreamProtocol.Packet>()
        /**
         * A list rather than a queue: tests filter it afterwards instead of waiting on it.
         */
        val media = CopyOnWriteArrayList<PrivateCallSignal>()
        val headers = LinkedBlockingQueue<StreamProtocol.Header>()
        override fun onRemoteHeader(header: StreamProtocol.Header) { headers += header }
        val ended = LinkedBlockingQueue<String>()
        override fun onPhase(state: PrivateCallState) { phases += state.phase }
        override fun onRemotePacket(packet: StreamProtocol.Packet) { packets += packet }
        override fun onRemoteMedia(signal: PrivateCallSignal) { media += signal }
        override fun onEnded(message: String) { ended += message }
        val keyFrameRequests = LinkedBlockingQueue<Unit>()
        override fun onKeyFrameRequest() { keyFrameRequests += Unit }

        fun awaitPhase(phase: PrivateCallPhase) {
            // Discards every other phase until the wanted one arrives, and fails if nothing
            // arrives for 5 s.
            while (true) if ((phases.poll(5, TimeUnit.SECONDS) ?: error("no $phase")) == phase) return
        }

        fun awaitEnd(): String = ended.poll(5, TimeUnit.SECONDS) ?: error("the call did not end")
    }

    private val callerScreen = Screen()
    private val calleeScreen = Screen()
    /**
     * Starts at 1000 ms and moves only when a test changes it.
     */
    private var clockMs = 1_000L

    init {
        // Turns on the ring timeout that unansweredCallRingsOutAsMissedOnTheCallee drives through
        // clockMs.
        DebugTunables.callRingTimeout = true
    }

    /** Dials a voice call from one engine to the other; returns caller and callee. */
    private fun connect(type: CallType = CallType.VOICE): Pair<AndroidPrivateVideoCall, AndroidPrivateVideoCall> {
        // Port 0 picks a free port. The backlog is 1 because only one phone connects.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val callee = LinkedBlockingQueue<AndroidPrivateVideoCall>()
        // The callee runs on its own thread because each handshake blocks until the other side
        // replies.
        thread {
            val socket = server.accept()
            // After the single accept the listening socket is closed, while the accepted socket
            // stays open for the call.
            server.close()
            val (link, endToEnd) = answerLink(socket.getInputStream(), socket.getOutputStream())
            callee += AndroidPrivateVideoCall.incoming(
                link, endToEnd, socket, VoiceCallNegotiation.incoming(true),
                BluetoothTransportOption.CLASSIC_RFCOMM, calleeScreen, { clockMs },
            )
        }
        val socket = Socket(server.inetAddress, server.localPort)
        val (link, endToEnd) = dialLink(socket.getInputStream(), socket.getOutputStream())
        val caller = AndroidPrivateVideoCall.dial(
            link, endToEnd, socket,
            VoiceCallNegotiation.outgoing(true, type), BluetoothTransportOption.CLASSIC_RFCOMM,
            callerScreen, { clockMs },
        )
        // Once the caller shows OUTGOING_RINGING, the invite has reached the callee before any
        // test acts.
        callerScreen.awaitPhase(PrivateCallPhase.OUTGOING_RINGING)
        // !! fails the test if the callee engine was not built within 5 s.
        return caller to callee.poll(5, TimeUnit.SECONDS)!!
    }

    /**
     * Packet n has timestamp n × 20 000 and a one-byte payload n; for example, audio(3) is 60 000
     * and [3]. Delivery order is read back from payload[0].
     */
    private fun audio(n: Int) = StreamProtocol.Packet(StreamProtocol.FLAG_AUDIO, n * 20_000L, byteArrayOf(n.toByte()))

    @Test(timeout = 20_000)
    fun answeredCallCarriesAudioBothWaysUntilHungUp() {
        val (caller, callee) = connect()
        // The voice invite's CAMERA_OFF made the ringing callee a voice call.
        while (callee.negotiation.localType != CallType.VOICE) Thread.sleep(10)
        assertTrue(callee.answer())
        callerScreen.awaitPhase(PrivateCallPhase.ACTIVE)
        calleeScreen.awaitPhase(PrivateCallPhase.ACTIVE)

        (1..3).forEach { assertTrue(caller.sendMedia(audio(it))) }
        assertTrue(callee.sendMedia(audio(9)))
        // The three packets must arrive in the order they were sent.
        assertEquals(listOf(1, 2, 3), (1..3).map { calleeScreen.packets.poll(5, TimeUnit.SECONDS)!!.payload[0].toInt() })
        assertEquals(9, callerScreen.packets.poll(5, TimeUnit.SECONDS)!!.payload[0].toInt())

        caller.hangUp()
        assertEquals("Call ended", callerScreen.awaitEnd())
        assertEquals("Peer's phone ended the call", calleeScreen.awaitEnd())
        assertEquals(PrivateCallPhase.ENDED, callee.state.phase)
    }

    @Test(timeout = 20_000)
    fun declinedCallEndsOnBothPhones() {
        val (caller, callee) = connect()
        callee.hangUp()
        assertEquals("Call declined", calleeScreen.awaitEnd())
        assertEquals("Call declined", callerScreen.awaitEnd())
        assertEquals(PrivateCallPhase.ENDED, caller.state.phase)
        // A late answer finds nothing to accept.
        assertEquals(false, callee.answer())
    }

    @Test(timeout = 20_000)
    fun unansweredCallRingsOutAsMissedOnTheCallee() {
        val (caller, callee) = connect()
        // One millisecond short of CALLER_MS the check still returns false, and the next
        // millisecond reaches the limit.
        clockMs += CallRingTimeout.CALLER_MS - 1
        assertEquals(false, caller.checkRingTimeout())
        clockMs += 1
        assertTrue(caller.checkRingTimeout())
        assertEquals(CallRingTimeout.NO_ANSWER_MESSAGE, callerScreen.awaitEnd())
        // The callee rang as long as the caller waited: the caller's cancel reads as missed there.
        val message = calleeScreen.awaitEnd()
        assertTrue(MissedCallNotification.isMissed(message))
        assertEquals(PrivateCallPhase.ENDED, callee.state.phase)
    }

    @Test(timeout = 20_000)
    fun mutedMicrophoneSendsNoAudioAndTellsThePeer() {
        val (caller, callee) = connect()
        callee.answer()
        callerScreen.awaitPhase(PrivateCallPhase.ACTIVE)
        assertTrue(caller.setMicrophoneMuted(true))
        // While muted, sendMedia refuses audio, so the next packet the callee sees is 2.
        assertEquals(false, caller.sendMedia(audio(1)))
        caller.setMicrophoneMuted(false)
        assertTrue(caller.sendMedia(audio(2)))
        assertEquals(2, calleeScreen.packets.poll(5, TimeUnit.SECONDS)!!.payload[0].toInt())
        // Only the signals whose names start with MIC are kept, in arrival order.
        assertEquals(listOf(PrivateCallSignal.MICROPHONE_MUTED, PrivateCallSignal.MICROPHONE_UNMUTED), calleeScreen.media.filter { it.name.startsWith("MIC") })
        caller.hangUp()
    }

    @Test(timeout = 20_000)
    fun cameraFramesReachThePeerAsVp9VideoBesideSpeech() {
        val (caller, callee) = connect(CallType.VIDEO)
        callee.answer()
        callerScreen.awaitPhase(PrivateCallPhase.ACTIVE)
        val header = calleeScreen.headers.poll(5, TimeUnit.SECONDS)!!
        assertEquals(StreamProtocol.CODEC_VP9, header.codecId)
        // Encoded camera frames handed to the engine arrive on the other phone as video, speech beside them.
        val frames = (1..20).count { caller.sendMedia(StreamProtocol.Packet(0x02, it * 66_000L, ByteArray(20_000) { 7 })) }
        assertTrue(caller.sendMedia(audio(5)))
        // Takes the accepted video frames plus the one audio packet. A 5 s silence yields null,
        // which ends the sequence early.
        val received = generateSequence { calleeScreen.packets.poll(5, TimeUnit.SECONDS) }.take(frames + 1).toList()
        // Video must arrive whole, with its flags and its 20 000-byte payload unchanged.
        assertEquals(frames, received.count { !it.isAudio && it.flags == 0x02 && it.payload.size == 20_000 })
        assertEquals(1, received.count { it.isAudio })
        caller.hangUp()
    }
}
