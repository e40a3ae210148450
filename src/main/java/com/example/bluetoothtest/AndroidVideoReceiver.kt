package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.Surface
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** User-facing notice when the receiver fails to start; Classic stream joins get a hint on how to fix it. */
internal fun receiverStartupFailureNotice(
    transport: BluetoothTransportOption,
    streamToken: Int,
    detail: String,
    bondFree: Boolean = ClassicFeatures.current.bondFree,
): String =
    if (transport == BluetoothTransportOption.CLASSIC_RFCOMM && streamToken != 0) {
        // The Classic advice appears only when the transport is Classic RFCOMM and streamToken is
        // nonzero. A zero token, or any other transport, gets the plain "Receiver stopped" text.
        val fix = if (bondFree) {
            "Both phones need Connect without pairing turned on, and a stream reaches " +
                "only a phone this one has already met. Or switch the broadcaster to BLE GATT."
        } else {
            "Pair the phones if they are unpaired, turn on Connect without pairing " +
                "(Settings > Features) on both phones, or switch the broadcaster to BLE GATT."
        }
        "Classic connection did not start: $detail. The sender may be busy/full or out of reach. $fix"
    } else {
        "Receiver stopped: $detail"
    }

/** Every transport except direct BLE GATT uses periodic receiver heartbeats. */
internal fun usesPeriodicReceiverHeartbeat(transport: BluetoothTransportOption): Boolean =
    transport != BluetoothTransportOption.BLE_GATT

/** Heartbeats are sent for heartbeat transports, mesh links, and direct GATT when the debug switch is on. */
internal fun shouldSendPeriodicReceiverHeartbeat(
    transport: BluetoothTransportOption,
    meshLink: Boolean,
    debugDirectGattHeartbeat: Boolean = true,
): Boolean =
    usesPeriodicReceiverHeartbeat(transport) ||
        meshLink ||
        (transport == BluetoothTransportOption.BLE_GATT && debugDirectGattHeartbeat)

/** Child heartbeats are expected for heartbeat transports, relaying children, and direct GATT when the debug switch is on. */
internal fun shouldExpectPeriodicChildHeartbeat(
    transport: BluetoothTransportOption,
    childCanRelay: Boolean,
    debugDirectGattHeartbeat: Boolean = true,
): Boolean =
    usesPeriodicReceiverHeartbeat(transport) ||
        childCanRelay ||
        (transport == BluetoothTransportOption.BLE_GATT && debugDirectGattHeartbeat)

/** Receiver heartbeat interval; the same for every transport. */
internal fun receiverHeartbeatIntervalMs(
    transport: BluetoothTransportOption,
): Long {
    // The transport is not used. With this 2 s interval, the 6 s GATT timeout spans three
    // intervals and the 8 s timeout spans four.
    return 2_000L
}

/** Heartbeat timeout: 6 s on BLE GATT, 8 s otherwise. */
internal fun receiverHeartbeatTimeoutNs(
    transport: BluetoothTransportOption,
): Long = if (transport == BluetoothTransportOption.BLE_GATT) 6_000_000_000L else 8_000_000_000L

/** Sets the recovery discovery bit (128) only when a previous upstream is known. */
internal fun recoveryDiscoveryFlag(previousUpstreamNodeIdPrefix: ByteArray?): Int =
    if (previousUpstreamNodeIdPrefix == null) 0 else 128

/** The parent link counts as paused when explicitly paused or when accepted over Wi-Fi. */
internal fun parentLinkJudgedPaused(paused: Boolean, acceptKind: CarrierKind): Boolean =
    paused || acceptKind.isWifi

/**
 * The relay parent is silent when not paused and nothing has been read for `PARENT_SILENCE_NS`
 * since the later of the last read and the start.
 */
internal fun relayParentSilent(
    nowNs: Long,
    lastReadNs: Long,
    startedNs: Long,
    paused: Boolean,
): Boolean = if (paused) false else nowNs - maxOf(lastReadNs, startedNs) >= PARENT_SILENCE_NS

/** A relay fits when its budget covers at least twice the per-link rate. */
internal fun relayFits(budgetKbps: Double, perLinkKbps: Double): Boolean =
    budgetKbps >= 2.0 * perLinkKbps

/** Quiet time after which a relay's parent counts as silent. */
internal const val PARENT_SILENCE_NS = 5_000_000_000L

/**
 * At 500 ms, ten checks fit within the 5 s PARENT_SILENCE_NS.
 */
internal const val PARENT_SILENCE_CHECK_MS = 500L

/**
 * The receiver's side of a live stream. [start] advertises this phone as a viewer on [transport]
 * and accepts the broadcaster that dials it; [receive] then runs the stream on the accepted link:
 * the hop and end-to-end handshakes (as the responder), the stream header, then every packet into
 * an [OpusAudioDecoder] for an audio-only stream, else a [VideoStreamDecoder] on [surface] ([onFirstPicture] once the first frame is decoded). It asks for the join key frame and one after each decoder
 * recovery, sends heartbeats on the transports that expect them, watches the broadcaster's, and
 * acknowledges the stream's end. Every run ends in [onStopped].
 */
internal class AndroidVideoReceiver(
    private val surface: Surface,
    private val onStatus: (String) -> Unit,
    private val onHeader: (StreamProtocol.Header) -> Unit = {},
    private val onFirstPicture: () -> Unit = {},
    /** Each picture put on [surface]: the watch screen's freshness heartbeat. */
    private val onFramePresented: () -> Unit = {},
    private val onMediaState: (StreamLifecycleState) -> Unit = {},
    private val onStopped: () -> Unit = {},
    private val identity: () -> SigningIdentity = { AndroidNodeIdentityStore().getOrCreate() },
) : Closeable {
    private val running = AtomicBoolean(false)
    /** A listener opened while [close] runs is stopped, not published. */
    private val fence = ListenerStartFence(running)
    @Volatile private var closeLink: () -> Unit = {}
    @Volatile private var advertiser: Closeable? = null
    @Volatile private var decoder: VideoStreamDecoder? = null
    @Volatile private var lastHeartbeatNs = System.nanoTime()
    @Volatile private var mediaPaused = false

    /** The broadcaster's node once it has authenticated, for the stream's labels and recovery. */
    @Volatile
    var sourceNode: NodeId? = null
        private set

    /** The broadcaster's fingerprint once it has authenticated, to block or report it by. */
    @Volatile
    var sourceFingerprint: IdentityFingerprint? = null
        private set

    /** Whether the run ended because the parent withdrew the route (for its capacity), not a lost link. */
    @Volatile
    var routeWithdrawn = false
        private set

    /**
     * Advertises as a viewer asking for [streamToken] and accepts the broadcaster (or relay) that
     * dials it on [transport], then runs [receive] on its link, all on a worker thread. [previousUpstream] (the last parent's prefix) marks the
     * announcement as a route recovery. Asking for an [offerRotating] offer, the request rotates too
     * (RotatingStreamAnnouncements) and the link carries its opening.
     */
    fun start(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        streamToken: Int = 0,
        previousUpstream: ByteArray? = null,
        offerRotating: Boolean = false,
    ) {
        check(running.compareAndSet(false, true)) { "Receiver is already running" }
        thread(name = "AndroidVideoReceiver") {
            try {
                val self = identity()
                val request = DiscoveryAnnouncement(
                    self.nodeId.toByteArray().copyOf(NODE_PREFIX_BYTES),
                    transport.discoveryFlag or DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS or
                        recoveryDiscoveryFlag(previousUpstream),
                    VideoCodecMap.helloMaskToSummary(LocalNodeCapabilities.forTransport(transport).decodeCodecMask),
                    streamToken,
                    0,
                    0,
                    recoveryFromNodeIdPrefix = previousUpstream,
                )
                // A request for a rotating offer rotates too, and shows its opening on the link.
                val opening = if (RotatingStreamAnnouncements.viewerRequestRotates(RotatingDiscoveryFeature.enabled, transport, offerRotating)) {
                    runCatching { RotatingDiscovery.advertise(RotatingDiscoveryIds.ROLE_VIEWER_REQUEST) }.getOrNull()
                } else null
                val announcement = opening?.let { RotatingStreamAnnouncements.viewerRequest(request, it, previousUpstream) } ?: request
                val (input, output) = accept(context, adapter, transport, announcement)
                runStream(input, output, transport, self, listOfNotNull(opening))
            } catch (error: Exception) {
                routeWithdrawn = error is StreamRouteWithdrawnException
                if (running.get()) onStatus(receiverStartupFailureNotice(transport, streamToken, error.message ?: error.javaClass.simpleName))
            } finally {
                stop()
            }
        }
    }

    /**
     * Runs the stream on an already accepted link (e.g. a Wi-Fi accept), on the calling thread;
     * [openings] prove a rotating request's id to the broadcaster.
     */
    fun receive(input: InputStream, output: OutputStream, transport: BluetoothTransportOption, openings: List<OpeningEntry> = emptyList()) {
        check(running.compareAndSet(false, true)) { "Receiver is already running" }
        try {
            runStream(input, output, transport, identity(), openings)
        } catch (error: Exception) {
            if (running.get()) onStatus(receiverStartupFailureNotice(transport, 0, error.message ?: error.javaClass.simpleName))
        } finally {
            stop()
        }
    }

    private fun accept(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        announcement: DiscoveryAnnouncement,
    ): Pair<InputStream, OutputStream> = when (transport) {
        BluetoothTransportOption.BLE_L2CAP -> {
            CocListenInject.failIfRequested(CocListenInject.STREAM)
            val listener = CocListeners.listen(adapter, "viewer")
            val control = BleL2capControlServer(context, adapter, listener.psm, announcement, onStatus)
            publish(Closeable { control.close(); runCatching { listener.close() } })
            control.start()
            onStatus("Waiting for a broadcaster over ${transport.shortLabel}…")
            val socket = listener.accept()
            // Only advertising stops: the control connection keeps the CoC link's priority.
            control.stopAdvertising()
            closeLink = { runCatching { socket.close() } }
            socket.inputStream to socket.mediaOutputStream(false)
        }
        BluetoothTransportOption.BLE_GATT -> {
            val accepted = LinkedBlockingQueue<GattVideoConnection>(1)
            val server = GattVideoServer(context, adapter, announcement, BlePhyPreference.TWO_M, onStatus) { accepted.offer(it) }
            // The server keeps the accepted connection, so it closes with the link, not before.
            check(fence.publish({ runCatching { server.close() } }) { closeLink = { runCatching { server.close() } } }) { "stopped" }
            server.start()
            onStatus("Waiting for a broadcaster over ${transport.shortLabel}…")
            var connection: GattVideoConnection? = null
            while (running.get() && connection == null) connection = accepted.poll(1, TimeUnit.SECONDS)
            server.stopAdvertising()
            checkNotNull(connection) { "stopped" }.let { it.inputStream to it.outputStream }
        }
        BluetoothTransportOption.CLASSIC_RFCOMM -> {
            val serverSocket = ClassicSockets.listen(adapter, "Bluetooth Video Receiver", ClassicRole.STREAM_RECEIVER)
            val discovery = BleDiscoveryAdvertiser(adapter, announcement, onStatus)
            publish(Closeable { discovery.close(); runCatching { serverSocket.close() } })
            discovery.start()
            onStatus("Waiting for a broadcaster over ${transport.shortLabel}…")
            val socket = serverSocket.accept().also(ClassicRfcommCap::note)
            discovery.close()
            closeLink = { runCatching { socket.close() } }
            socket.inputStream to socket.mediaOutputStream(false)
        }
    }

    private fun runStream(input: InputStream, output: OutputStream, transport: BluetoothTransportOption, self: SigningIdentity, openings: List<OpeningEntry>) {
        val previousClose = closeLink
        closeLink = {
            previousClose()
            runCatching { input.close() }
            runCatching { output.close() }
        }
        // A rotating request's link exchanges discovery openings (LinkOpeningExchange).
        val capabilities = StreamHopOpening.linkCapabilities(LocalNodeCapabilities.forTransport(transport), openings.isNotEmpty(), transport)
        val hop = SecureBluetoothHandshake.respond(
            BufferedInputStream(input, BUFFER_BYTES),
            BufferedOutputStream(output, BUFFER_BYTES),
            self,
            capabilities,
        )
        if (openings.isNotEmpty()) LinkOpeningExchange.exchange(hop, capabilities, openings)
        hop.reader.acceptWifi = hop.wifiReadOptIn
        // A relay carrying the stream to two or more viewers (its advertised child count) hands
        // each the stream's group key after the handshake with the source (BroadcastGroupHandshake).
        val group = if (hop.peerCapabilities.maxChildren >= 2) BroadcastGroupHandshake.respond(hop, self, capabilities) else null
        val endToEnd = group?.endpoint ?: EndToEndVideoHandshake.respond(hop, self, capabilities)
        sourceNode = endToEnd.peerNodeId
        sourceFingerprint = endToEnd.effectivePeerFingerprint
        onStatus("Authenticated broadcaster ${endToEnd.peerNodeId.shortLabel()}.")
        // The sender's heartbeats share the link with the stream; they, as every record, prove it alive.
        val records = object : HopRecordSource {
            override var maxCiphertextBytes: Int
                get() = hop.reader.maxCiphertextBytes
                set(value) { hop.reader.maxCiphertextBytes = value }

            override fun read(): SecureRecord {
                while (true) {
                    val record = hop.reader.read()
                    lastHeartbeatNs = System.nanoTime()
                    if (record.type != SecureRecordType.LINK_HEARTBEAT) return record
                }
            }
        }
        val reader = EndToEndStreamReader(records, group?.streamOpener ?: endToEnd.opener, endToEnd.peerNodeId)
        val header = reader.readHeader(allowAudioOnly = true)
        onHeader(header)
        fun control(write: () -> Unit) = synchronized(hop.writer) {
            write()
            hop.writer.flush()
        }
        // No relay parent watch runs on this link, so the viewer's silence watch does.
        val silence = ViewerLinkSilenceWatch().takeIf { ViewerLinkSilenceWatch.applies(DebugTunables.viewerLinkSilence, false) }
        val heartbeats = if (shouldSendPeriodicReceiverHeartbeat(transport, meshLink = false)) {
            thread(name = "AndroidVideoReceiverHeartbeat", isDaemon = true) {
                try {
                    while (running.get()) {
                        Thread.sleep(receiverHeartbeatIntervalMs(transport))
                        control { SecureLinkControlProtocol.writeHeartbeat(hop.writer) }
                        // A paused stream is expected to fall quiet.
                        if (silence?.onTick(System.nanoTime(), lastHeartbeatNs, true, mediaPaused) != null) {
                            onStatus("Broadcaster heartbeat timed out.")
                            stop()
                        }
                    }
                } catch (_: Exception) {
                    // The link closed; the reader ends the run.
                }
            }
        } else null
        lastHeartbeatNs = System.nanoTime()
        // An audio-only stream (audio live) plays its verified records; there is no picture to ask for.
        if (header.isAudioOnly) return try { playAudio(reader, header, hop, endToEnd) } finally { heartbeats?.interrupt() }
        val requestKeyFrame = { control { EndToEndStreamProtocol.writeKeyFrameRequest(hop.writer, endToEnd.sealer) } }
        val video = VideoStreamDecoder(
            header,
            surface,
            emptyList(),
            onRecoveryStateChanged = { recovering -> if (recovering && running.get()) runCatching { requestKeyFrame() } },
            presentFirstFrameImmediately = true,
            onFirstDecoded = onFirstPicture,
            onFrameRendered = { onFramePresented() },
        )
        decoder = video
        // The join: a viewer has no picture until the next key frame.
        requestKeyFrame()
        val profile = PlaybackDelayProfile.BALANCED
        var audio: OpusAudioDecoder? = null
        try {
            while (running.get()) {
                when (val content = reader.readStreamContent()) {
                    is ReceivedStreamContent.Media -> {
                        val packet = content.packet
                        // The broadcaster's microphone beside the picture: its configuration opens the Opus decoder.
                        when {
                            !packet.isAudio -> video.offer(packet)
                            packet.flags and StreamProtocol.FLAG_CODEC_CONFIG != 0 ->
                                if (audio == null) audio = OpusAudioDecoder(header, listOf(packet.payload), profile, profile.newPlayoutClock())
                            packet.flags == StreamProtocol.FLAG_AUDIO or StreamProtocol.FLAG_AUDIO_PAIR ->
                                StreamProtocol.splitAudioPair(packet).forEach { audio?.offer(it) }
                            else -> audio?.offer(packet)
                        }
                    }
                    is ReceivedStreamContent.State -> {
                        onMediaState(content.state)
                        mediaPaused = content.state == StreamLifecycleState.PAUSED
                        if (content.state == StreamLifecycleState.ENDED) {
                            // A broadcaster that has already closed its side needs no acknowledgement.
                            runCatching { control { EndToEndStreamProtocol.writeStreamEndAck(hop.writer, endToEnd.sealer) } }
                            onStatus("The broadcaster ended the stream.")
                            return
                        }
                    }
                }
            }
        } finally {
            heartbeats?.interrupt()
            audio?.close()
        }
    }

    private fun playAudio(reader: EndToEndStreamReader, header: StreamProtocol.Header, hop: SecureBluetoothSession, endToEnd: EndToEndVideoSession) {
        val profile = PlaybackDelayProfile.BALANCED
        var audio: OpusAudioDecoder? = null
        try {
            while (running.get()) {
                when (val content = reader.readStreamContent()) {
                    is ReceivedStreamContent.Media -> {
                        val packet = content.packet
                        // The source's first record is its Opus configuration; the decoder opens on it.
                        if (packet.flags and StreamProtocol.FLAG_CODEC_CONFIG != 0) {
                            if (audio == null) audio = OpusAudioDecoder(header, listOf(packet.payload), profile, profile.newPlayoutClock())
                        } else {
                            audio?.offer(packet)
                        }
                    }
                    is ReceivedStreamContent.State -> {
                        onMediaState(content.state)
                        mediaPaused = content.state == StreamLifecycleState.PAUSED
                        if (content.state == StreamLifecycleState.ENDED) {
                            runCatching {
                                synchronized(hop.writer) {
                                    EndToEndStreamProtocol.writeStreamEndAck(hop.writer, endToEnd.sealer)
                                    hop.writer.flush()
                                }
                            }
                            return
                        }
                    }
                }
            }
        } finally {
            audio?.close()
        }
    }

    /** Makes [listener] the advertiser unless the receiver stopped meanwhile; then it is closed and the start ends. */
    private fun publish(listener: Closeable) = check(fence.publish(listener::close) { advertiser = listener }) { "stopped" }

    private fun stop() {
        if (!running.getAndSet(false)) return
        fence.stop {
            advertiser?.let { runCatching { it.close() } }
            advertiser = null
        }
        decoder?.let { runCatching { it.close() } }
        decoder = null
        closeLink()
        closeLink = {}
        onStopped()
    }

    /** Ends the run: stops advertising, closes the link and the decoder. */
    override fun close() = stop()

    private companion object {
        const val BUFFER_BYTES = 16 * 1024
        const val NODE_PREFIX_BYTES = 6
    }
}
