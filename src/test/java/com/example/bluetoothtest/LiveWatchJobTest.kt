/*
 * Runs a broadcaster and its viewers inside one process, linked by pairs of piped streams instead
 * of radio. goLive builds a BluetoothVideoSender whose callbacks feed latches and queues, then
 * connects it through a dial that wraps the pipes as a WifiNativeConnection. watch starts an
 * AndroidVideoReceiver's blocking receive loop on the thread pool and returns at once. Each test
 * waits on those latches and queues with ten-second timeouts, so a missing step fails rather than
 * hangs. The relay tests put a BluetoothVideoRelay between two such links, one toward the source
 * and one per viewer.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import com.example.bluetoothtest.H264TestStream.accessUnit
import com.example.bluetoothtest.H264TestStream.idr
import com.example.bluetoothtest.H264TestStream.pSlice
import com.example.bluetoothtest.H264TestStream.pps
import com.example.bluetoothtest.H264TestStream.sps
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Go live and watch on this machine: the broadcaster's [BluetoothVideoSender] dials a viewer's
 * [AndroidVideoReceiver] over a piped link (the sender's Wi-Fi dial), and the viewer decodes what
 * it sends through a MediaCodec decoder Robolectric runs.
 */
@RunWith(RobolectricTestRunner::class)
class LiveWatchJobTest {
    /**
     * A cached pool, because each receive, relay or endStream call blocks its thread for as long
     * as it runs.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * The viewer's signing identity: goLive dials its node id prefix by default, and the sender
     * must report its nodeId as authenticated.
     */
    private val viewer: SigningIdentity = KeyPairSigningIdentity(
        generateEcKeyPair(),
    )
    private val toViewer = PipedOutputStream()
    private val toBroadcaster = PipedOutputStream()
    /**
     * Each one-way pipe feeds one side: toViewer into viewerIn and toBroadcaster into
     * broadcasterIn. The 1 shl 16 buffer is 65,536 bytes, so a writer blocks only once that much
     * is unread.
     */
    private val viewerIn = PipedInputStream(toViewer, 1 shl 16)
    private val broadcasterIn = PipedInputStream(toBroadcaster, 1 shl 16)
    /**
     * The sender's two key-frame callbacks fill separate queues, so a test can tell the join
     * request from a later one.
     */
    private val joinKeyFrames = LinkedBlockingQueue<Unit>()
    private val laterKeyFrames = LinkedBlockingQueue<Unit>()
    private val senderGone = CountDownLatch(1)
    private val firstPicture = CountDownLatch(1)
    private val viewerStopped = CountDownLatch(1)
    /**
     * Lifecycle states the first viewer reports, in arrival order.
     */
    private val states = LinkedBlockingQueue<StreamLifecycleState>()

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        // The test stream is H.264, which the codec switches leave off by default.
        VideoCodecSwitches.h264Override = true
        // 640 by 480, the same size goLive's VideoSettings asks for.
        H264TestStream.registerDecoder(640, 480)
    }

    @After
    fun stop() {
        // shutdownNow interrupts the pool's threads so loops still running do not outlast the
        // test.
        pool.shutdownNow()
        // null puts the switch back to its default, H.264 off.
        VideoCodecSwitches.h264Override = null
    }

    private fun goLive(
        prefix: ByteArray = viewer.nodeId.toByteArray().copyOf(6),
        input: PipedInputStream = broadcasterIn,
        output: PipedOutputStream = toViewer,
        audioLive: AudioLiveSendConfig? = null,
        rotating: DiscoveryAnnouncement? = null,
        onAuthenticated: () -> Unit = {},
    ): BluetoothVideoSender = BluetoothVideoSender(
        8, {}, { senderGone.countDown() }, { laterKeyFrames.add(Unit) }, { joinKeyFrames.add(Unit) }, { 0 }, false, false, {},
    ).apply {
        // The device address is a fixed made-up one; the final dial lambda is what actually links
        // the two sides, and closing its connection closes both pipes. The default prefix is
        // copyOf(6), the first six bytes of the viewer's node id.
        connect(
            RuntimeEnvironment.getApplication(),
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
            VideoCodec("H.264", "video/avc", 4, "c2.android.avc.encoder", false, false, null, emptySet(), null),
            VideoSettings(VideoResolution(640, 480, "480p"), 15, 1_000_000, 200),
            BluetoothTransportOption.BLE_L2CAP,
            0,
            prefix,
            false,
            BlePhyPreference.entries.first(),
            false,
            false,
            VideoStreamIoConfig(),
            null,
            rotating,
            audioLive,
            { WifiNativeConnection(input, output, { input.close(); output.close() }, "test") },
            onAuthenticated,
        )
    }

    /**
     * The receive loop gets openings, entries the viewer can present when it is dialled under a
     * rotating id.
     */
    private fun watch(openings: List<OpeningEntry> = emptyList()) = AndroidVideoReceiver(
        Surface(SurfaceTexture(false)),
        onStatus = {},
        onFirstPicture = { firstPicture.countDown() },
        onMediaState = { states.add(it) },
        onStopped = { viewerStopped.countDown() },
        identity = { viewer },
    ).also { receiver ->
        pool.submit { receiver.receive(viewerIn, toBroadcaster, BluetoothTransportOption.BLE_L2CAP, openings) }
    }

    @Test
    fun aViewerDecodesTheLiveStreamAndAcknowledgesItsEnd() {
        val live = goLive()
        val viewing = watch()
        // The viewer joins with a key-frame request; the broadcaster answers with one.
        assertTrue(joinKeyFrames.poll(10, TimeUnit.SECONDS) != null)
        // The first unit carries SPS, PPS and IDR and is flagged as a key frame at time 0.
        live.send(StreamProtocol.FLAG_KEY_FRAME, 0, accessUnit(sps(20, 15), pps(), idr()))
        (1..3).forEach { live.send(0, it * 66_666L, accessUnit(pSlice())) }
        // Three P slices follow at 66,666 µs steps, about 15 frames a second to match goLive's
        // settings, so decoding moves past the key frame.
        assertTrue(firstPicture.await(10, TimeUnit.SECONDS))
        assertEquals(live.authenticatedPeerNode(), viewer.nodeId)
        // The viewer names its source as this device's stored identity, the one
        // AndroidNodeIdentityStore returns.
        assertEquals(AndroidNodeIdentityStore().getOrCreate().nodeId, viewing.sourceNode)

        // A unit the decoder cannot take makes the viewer ask for a fresh key frame.
        live.send(0, 300_000L, accessUnit(sps(20, 15), pps(), idr()))
        // That unit was sent with flags 0, not as a key frame, and the viewer's answer lands in
        // laterKeyFrames, not the join queue.
        assertTrue(laterKeyFrames.poll(10, TimeUnit.SECONDS) != null)

        // Ending: the viewer sees the end, acknowledges it, and both sides stop.
        val ending = pool.submit { live.endStream() }
        assertEquals(StreamLifecycleState.ENDED, states.poll(10, TimeUnit.SECONDS))
        // endStream was submitted to the pool so this thread could take the viewer's ENDED state
        // while endStream was still running; get then confirms it returned.
        ending.get(10, TimeUnit.SECONDS)
        assertTrue(senderGone.await(10, TimeUnit.SECONDS))
        assertTrue(viewerStopped.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun aViewerAskingUnderItsRotatingIdIsTakenOnItsOpening() {
        // Epoch derived from the wall clock in seconds.
        val epoch = RotatingDiscoveryIds.wallEpoch(DiscoveryWallClock.nowMs() / 1000)
        // Built from a key of 32 bytes of 5, the viewer's full node id, that epoch and the
        // viewer-request role.
        val opening = RotatingDiscoveryIds.ownEntry(ByteArray(32) { 5 }, viewer.nodeId.toByteArray(), epoch, RotatingDiscoveryIds.ROLE_VIEWER_REQUEST)
        // The request's nodeIdPrefix, not the viewer's real one, is what goLive dials next.
        val request = RotatingStreamAnnouncements.viewerRequest(
            DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS, 0, 7, 0, 0), opening, null,
        )
        // Dialled under the rotating id, the viewer shows the opening that ties it to its identity.
        val live = goLive(request.nodeIdPrefix, rotating = request)
        // The viewer holds that same opening.
        watch(listOf(opening))
        assertTrue(joinKeyFrames.poll(10, TimeUnit.SECONDS) != null)
        // Dialled under the rotating prefix, the sender still learns the viewer's real node id.
        assertEquals(viewer.nodeId, live.authenticatedPeerNode())
    }

    @Test
    fun anAudioListenerPlaysTheSendersSignedRecordsInOrderThenSilenceWhenMutedAndFollowsTheEnd() {
        // A 48 kHz mono Opus decoder registered under OPUS, so the listener finds one.
        val opus = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1))
            .setIsEncoder(false)
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(OPUS).setIsEncoder(false).setCapabilities(opus).build(),
        )
        // Copies bytes straight through, so each frame reaches the AudioTrack unchanged and the
        // played data can be compared with what was sent.
        ShadowMediaCodec.addDecoder(OPUS, ShadowMediaCodec.CodecConfig(4096, 1920) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
        val headers = LinkedBlockingQueue<StreamProtocol.Header>()
        val statuses = LinkedBlockingQueue<String>()
        // Built here, not through watch, so headers and statuses are captured too.
        val listener = AndroidVideoReceiver(
            Surface(SurfaceTexture(false)),
            onStatus = { statuses.add(it) },
            onHeader = { headers.add(it) },
            onMediaState = { states.add(it) },
            onStopped = { viewerStopped.countDown() },
            identity = { viewer },
        )
        pool.submit { listener.receive(viewerIn, toBroadcaster, BluetoothTransportOption.BLE_L2CAP) }

        val played = LinkedBlockingQueue<List<Byte>>()
        // Records the bytes of each write to any AudioTrack, one list per write.
        ShadowAudioTrack.addAudioDataListener { _, pcm, _ -> played.add(pcm.toList()) }

        // The broadcaster's side of audio live: its source signs what the microphone port makes,
        // and each record goes to the listener's sender as BluetoothVideoBroadcaster hands it on.
        val signer = AudioLiveSigner(AndroidNodeIdentityStore().getOrCreate(), java.util.UUID.randomUUID(), preset = 2)
        val authenticated = CountDownLatch(1)
        // The frame counts sent below, four loud and two muted, are multiples of framesPerRecord.
        val config = AudioLiveSendConfig(signer, framesPerRecord = 2)
        // onAuthenticated counts the latch down once the sender has authenticated the listener.
        val live = goLive(audioLive = config) { authenticated.countDown() }
        assertTrue(authenticated.await(10, TimeUnit.SECONDS))
        // The first header marks the stream audio-only.
        assertTrue(headers.poll(10, TimeUnit.SECONDS)!!.isAudioOnly)
        // Holds each onFrame the port factory is given; single() below fails unless the factory
        // ran exactly once.
        val frames = mutableListOf<(ByteArray) -> Unit>()
        val source = AudioLiveSource.forTest(
            config,
            { _, _, onConfig, onFrame, _, _, _ ->
                frames += onFrame
                object : AudioLiveEncoderPort {
                    override val encoderName = "test"
                    /**
                     * Starting reports a codec configuration at once, as a real encoder would
                     * before its first frame.
                     */
                    override fun start() = onConfig(NativeOpusConfig.codec2Block(1, 312, 48_000))
                    override fun close() = Unit
                }
            },
        )
        // Forwards each signed record to the sender with its own flags, time and payload; the
        // discard call empties the sender's queued audio records.
        source.attach(object : AudioLiveSink {
            override fun sendAudioLiveRecord(record: AudioLiveSignedRecord) =
                live.send(record.flags, record.presentationTimeUs, record.payload)

            override fun discardQueuedAudio() = live.discardQueuedAudioRecords()
        })
        // Loud 20 ms frames (the test decoder copies a frame to the track) play in the order sent.
        val loud = (0 until 4).map { i -> byteArrayOf(0xF8.toByte(), (0x40 + i).toByte()) }
        // The second byte runs from 0x40 to 0x43, so a frame played out of order fails the
        // comparison.
        loud.forEach { frames.single()(it) }
        // One AudioTrack write per frame, in the order sent.
        loud.forEach { assertEquals(it.toList(), played.poll(10, TimeUnit.SECONDS)) }
        // Muted, the source sends silence frames in place of the microphone's.
        source.mute()
        // These frames carry 0x7F, yet silence plays, so the microphone's bytes were replaced.
        repeat(2) { frames.single()(byteArrayOf(0xF8.toByte(), 0x7F)) }
        repeat(2) { assertEquals(AudioLiveBatcher.SILENT_FRAME.toList(), played.poll(10, TimeUnit.SECONDS)) }

        // The source stops before the stream ends.
        source.stop()
        val ending = pool.submit { live.endStream() }
        assertEquals(StreamLifecycleState.ENDED, states.poll(10, TimeUnit.SECONDS))
        ending.get(10, TimeUnit.SECONDS)
        assertTrue(senderGone.await(10, TimeUnit.SECONDS))
        assertTrue(viewerStopped.await(10, TimeUnit.SECONDS))
        // poll without a timeout: the status must already be queued.
        assertEquals("Authenticated broadcaster ${AndroidNodeIdentityStore().getOrCreate().nodeId.shortLabel()}.", statuses.poll())
        // No second status, so nothing else was reported.
        assertEquals(null, statuses.poll())
    }

    @Test
    fun anAudioListenerStaysPastTheBroadcastersHeartbeatTimeout() {
        val headers = LinkedBlockingQueue<StreamProtocol.Header>()
        val listener = AndroidVideoReceiver(
            Surface(SurfaceTexture(false)),
            onStatus = {},
            onHeader = { headers.add(it) },
            onMediaState = { states.add(it) },
            onStopped = { viewerStopped.countDown() },
            identity = { viewer },
        )
        pool.submit { listener.receive(viewerIn, toBroadcaster, BluetoothTransportOption.BLE_L2CAP) }
        val signer = AudioLiveSigner(AndroidNodeIdentityStore().getOrCreate(), java.util.UUID.randomUUID(), preset = 2)
        val live = goLive(audioLive = AudioLiveSendConfig(signer, framesPerRecord = 2))
        // The listener gets an audio-only header, and after that it sends no media.
        assertTrue(headers.poll(10, TimeUnit.SECONDS)!!.isAudioOnly)
        // The listener's heartbeats keep it past the broadcaster's 8 s receiver timeout.
        assertFalse(senderGone.await(receiverHeartbeatTimeoutNs(BluetoothTransportOption.BLE_L2CAP) / 1_000_000L + 2_000L, TimeUnit.MILLISECONDS))
        val ending = pool.submit { live.endStream() }
        assertEquals(StreamLifecycleState.ENDED, states.poll(10, TimeUnit.SECONDS))
        ending.get(10, TimeUnit.SECONDS)
        assertTrue(viewerStopped.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun aThirdPhoneWatchesThroughARelay() {
        val relayIdentity: SigningIdentity = KeyPairSigningIdentity(
            generateEcKeyPair(),
        )
        val toRelay = PipedOutputStream()
        val toSource = PipedOutputStream()
        val relayIn = PipedInputStream(toRelay, 1 shl 16)
        // A second link, between the source and the relay, beside the viewer's link to the relay.
        val sourceIn = PipedInputStream(toSource, 1 shl 16)
        val relayStopped = CountDownLatch(1)
        val relay = BluetoothVideoRelay({}, { relayStopped.countDown() })
        // The relay stands where the broadcaster stood for the viewer, and as a viewer for the source.
        pool.submit { relay.relay(relayIn to toSource, listOf(broadcasterIn to toViewer), BluetoothTransportOption.BLE_L2CAP, relayIdentity) }
        // The viewer uses the same pipes as before; the relay answers it in the broadcaster's
        // place.
        val viewing = watch()
        // The source dials the relay's prefix over the source-side pipes.
        val live = goLive(relayIdentity.nodeId.toByteArray().copyOf(6), sourceIn, toRelay)
        // The viewer's join request crosses the relay to the source.
        assertTrue(joinKeyFrames.poll(10, TimeUnit.SECONDS) != null)
        live.send(StreamProtocol.FLAG_KEY_FRAME, 0, accessUnit(sps(20, 15), pps(), idr()))
        (1..3).forEach { live.send(0, it * 66_666L, accessUnit(pSlice())) }
        assertTrue(firstPicture.await(10, TimeUnit.SECONDS))
        // Through the relay, the viewer still names the source's node, not the relay's.
        assertEquals(AndroidNodeIdentityStore().getOrCreate().nodeId, viewing.sourceNode)

        val ending = pool.submit { live.endStream() }
        assertEquals(StreamLifecycleState.ENDED, states.poll(10, TimeUnit.SECONDS))
        ending.get(10, TimeUnit.SECONDS)
        // Ending the stream also stops the relay.
        assertTrue(relayStopped.await(10, TimeUnit.SECONDS))
        assertTrue(viewerStopped.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun aRelayCarriesTheStreamPastTheSourcesHeartbeatsToTwoViewers() {
        val relayIdentity: SigningIdentity = KeyPairSigningIdentity(generateEcKeyPair())
        val toRelay = PipedOutputStream()
        val toSource = PipedOutputStream()
        val relayIn = PipedInputStream(toRelay, 1 shl 16)
        val sourceIn = PipedInputStream(toSource, 1 shl 16)
        val toSecond = PipedOutputStream()
        val fromSecond = PipedOutputStream()
        val secondIn = PipedInputStream(toSecond, 1 shl 16)
        val relayFromSecond = PipedInputStream(fromSecond, 1 shl 16)
        val relayStopped = CountDownLatch(1)
        val relay = BluetoothVideoRelay({}, { relayStopped.countDown() })
        // Two viewers wait on the relay, so the source sets up the group (one stream key for both).
        pool.submit {
            relay.relay(
                relayIn to toSource, listOf(broadcasterIn to toViewer, relayFromSecond to toSecond),
                BluetoothTransportOption.BLE_L2CAP, relayIdentity,
            )
        }
        watch()
        val second: SigningIdentity = KeyPairSigningIdentity(generateEcKeyPair())
        val secondPicture = CountDownLatch(1)
        val secondStates = LinkedBlockingQueue<StreamLifecycleState>()
        // The second viewer has its own identity, so the two viewers are told apart.
        val secondViewer = AndroidVideoReceiver(
            Surface(SurfaceTexture(false)), onStatus = {}, onFirstPicture = { secondPicture.countDown() },
            onMediaState = { secondStates.add(it) }, identity = { second },
        )
        // Runs on its own pipe pair to the relay.
        pool.submit { secondViewer.receive(secondIn, fromSecond, BluetoothTransportOption.BLE_L2CAP) }
        val live = goLive(relayIdentity.nodeId.toByteArray().copyOf(6), sourceIn, toRelay)
        assertTrue(joinKeyFrames.poll(10, TimeUnit.SECONDS) != null)
        live.send(StreamProtocol.FLAG_KEY_FRAME, 0, accessUnit(sps(20, 15), pps(), idr()))
        (1..3).forEach { live.send(0, it * 66_666L, accessUnit(pSlice())) }
        assertTrue(firstPicture.await(10, TimeUnit.SECONDS))
        // Both viewers decode the one stream the source sends.
        assertTrue(secondPicture.await(10, TimeUnit.SECONDS))

        // The source's link heartbeat (every 2 s) goes by; the relay carries the end to both viewers.
        Thread.sleep(2_500)
        // Ending starts 2.5 s later, past one 2 s heartbeat interval.
        val ending = pool.submit { live.endStream() }
        assertEquals(StreamLifecycleState.ENDED, states.poll(10, TimeUnit.SECONDS))
        // The relay carries the end to the second viewer too.
        assertEquals(StreamLifecycleState.ENDED, secondStates.poll(10, TimeUnit.SECONDS))
        ending.get(10, TimeUnit.SECONDS)
        assertTrue(relayStopped.await(10, TimeUnit.SECONDS))
    }

    private companion object {
        /**
         * The one name shared by the codec list entry and the shadow decoder; they must match for
         * the decoder to be found.
         */
        const val OPUS = "c2.test.opus.decoder"
    }
}
