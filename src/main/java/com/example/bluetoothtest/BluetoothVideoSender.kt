package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

private const val FALLBACK_DRAIN_BYTES_PER_SECOND = 40_000L // drain rate used while none is measured
private const val LARGE_FRAME_FACTOR = 4 // a frame above this multiple of the typical size is large
private const val MAX_LARGE_FRAME_GRACE_NS = 3L * 1_000_000_000L // upper bound of the extra grace

/**
 * Removes and returns the first queued item matching [isPriority]; if there is none, or it
 * could not be removed, blocks for the head of the queue instead.
 */
@Throws(InterruptedException::class)
internal fun <T> takeNextPrioritizing(queue: BlockingQueue<T>, isPriority: (T) -> Boolean): T {
    val candidate = queue.firstOrNull(isPriority)
    // If another consumer removed the candidate after the scan, remove returns false and this
    // blocks on take instead.
    return if (candidate != null && queue.remove(candidate)) candidate else queue.take()
}

// A missing major class is permissive; otherwise only phone, computer and
// uncategorized devices are considered able to host the app.
internal fun classicMajorClassCanHostApp(majorDeviceClass: Int?): Boolean {
    val major = majorDeviceClass ?: return true
    return major in setOf(
        BluetoothClass.Device.Major.PHONE,
        BluetoothClass.Device.Major.COMPUTER,
        BluetoothClass.Device.Major.UNCATEGORIZED
    )
}

/**
 * An exception while reading the class becomes null, which counts as able to host.
 */
@SuppressLint("MissingPermission")
internal fun classicCandidateCanHostApp(device: BluetoothDevice): Boolean = classicMajorClassCanHostApp(
    runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
)

/**
 * Extra grace for a large or key frame: 1.5x the time to drain the frame plus the queued bytes
 * at the measured rate (or a conservative fallback rate), capped at [MAX_LARGE_FRAME_GRACE_NS].
 * A normal frame gets no extra grace (null).
 */
internal fun largeFrameDrainGraceNs(
    sizeBytes: Long,
    typicalBytes: Long,
    keyFrame: Boolean,
    queuedBytes: Long,
    measuredBytesPerSecond: Long
): Long? {
    // While the typical size is zero, only a key frame counts as large.
    val large = keyFrame || (typicalBytes > 0 && sizeBytes > LARGE_FRAME_FACTOR * typicalBytes)
    if (!large) return null
    val rate = if (measuredBytesPerSecond > 0) measuredBytesPerSecond else FALLBACK_DRAIN_BYTES_PER_SECOND
    // Example: 100,000 frame plus 20,000 queued bytes at the 40,000 B/s fallback is 3 s; times 1.5
    // is 4.5 s, capped to 3 s.
    val ns = (sizeBytes + queuedBytes) * 1_000_000_000L / rate
    return (ns * 3 / 2).coerceAtMost(MAX_LARGE_FRAME_GRACE_NS)
}

/**
 * Sends one live stream to one receiver: dials it on the chosen transport (or the given Wi-Fi
 * dial), authenticates the hop and the end-to-end session, writes the stream header, then drains
 * a bounded queue of media and state records to it on a writer thread, paced by a [LinkPacer].
 * A control reader follows the receiver's heartbeats, key-frame requests and end acknowledgement.
 * [BluetoothVideoBroadcaster] drives one sender per receiver.
 */
internal class BluetoothVideoSender(
    private val queueCapacity: Int,
    private val onStatus: (String) -> Unit,
    private val onRemoved: () -> Unit,
    private val onRemoteKeyFrameNeeded: () -> Unit,
    private val onRemoteJoinKeyFrame: () -> Unit,
    private val thermalStatusProvider: () -> Int,
    private val debugDirectGattHeartbeat: Boolean,
    private val debugGattWriteTiming: Boolean,
    private val onLinkSample: (LinkRateSample) -> Unit,
) : Closeable {
    /** One queued record: media (flags, time, payload) or a lifecycle state. */
    private class Item(
        val flags: Int,
        val presentationTimeUs: Long,
        val payload: ByteArray,
        val state: StreamLifecycleState? = null,
        val queuedAtNs: Long = System.nanoTime(),
    )

    private val queue = LinkedBlockingQueue<Item>(queueCapacity.coerceAtLeast(1))
    /** An audio-live child's queue: stale audio is shed by the stream's age bound. */
    @Volatile private var audioQueue: AudioLiveSendQueue<Item>? = null
    /** Media bytes queued since the last link sample: what the stream offered the link. */
    private val offeredBytes = AtomicLong()
    private val burst = BurstDrainTracker()
    private val delivery = SustainedDeliveryMeter()
    private val running = AtomicBoolean(true)
    private val removed = AtomicBoolean(false)
    private val ready = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val endAcknowledged = CountDownLatch(1)
    private var joinKeyFrameAsked = false

    @Volatile private var transport = BluetoothTransportOption.DEFAULT
    @Volatile private var peerNode: NodeId? = null
    /** The receiver relays on (it advertised children), so it sends heartbeats on every link. */
    @Volatile private var childCanRelay = false
    @Volatile private var mediaKey: ByteArray? = null
    @Volatile private var lastHeartbeatNs = System.nanoTime()
    @Volatile private var closeLink: () -> Unit = {}
    @Volatile private var loadHandle: NodeLinkLoad.Handle? = null
    @Volatile private var pacer: LinkPacer? = null

    /** The receiver's authenticated node, once the handshakes are done. */
    fun authenticatedPeerNode(): NodeId? = peerNode

    /** The per-receiver key recovery hints are checked against, once authenticated. */
    fun recoveryMediaKey(): ByteArray? = mediaKey

    /** Receivers on these links send heartbeats that prove them alive. */
    fun expectsPeriodicChildHeartbeat(): Boolean =
        shouldExpectPeriodicChildHeartbeat(transport, childCanRelay, debugDirectGattHeartbeat)

    fun lastChildHeartbeatNs(): Long = lastHeartbeatNs

    /**
     * Dials [device] and runs the sender on its own thread; [onAuthenticated] runs once the
     * receiver proved the advertised [nodeIdPrefix] and the stream header went out.
     */
    @Suppress("UNUSED_PARAMETER")
    fun connect(
        context: Context,
        device: BluetoothDevice,
        codec: VideoCodec,
        settings: VideoSettings,
        transport: BluetoothTransportOption,
        rotationDegrees: Int,
        nodeIdPrefix: ByteArray,
        includeAudio: Boolean,
        phyPreference: BlePhyPreference,
        corruptFirstVideoRecordForTest: Boolean,
        proveVideoIntegrityForTest: Boolean,
        ioConfig: VideoStreamIoConfig,
        debugTraceSession: String?,
        rotatingAnnouncement: DiscoveryAnnouncement?,
        audioLiveConfig: AudioLiveSendConfig?,
        wifiDial: (() -> WifiNativeConnection)?,
        onAuthenticated: () -> Unit,
    ) {
        this.transport = transport
        audioQueue = audioLiveConfig?.let { live ->
            AudioLiveSendQueue(queue, { it.state == null && AudioLiveShed.isSourceRecordSheddable(it.flags) }, Item::queuedAtNs, { it.payload.size }, live.ageBound)
        }
        thread(name = "BluetoothVideoSender") {
            try {
                val identity = AndroidNodeIdentityStore().getOrCreate()
                // A rotating receiver's link exchanges discovery openings (LinkOpeningExchange).
                val capabilities = StreamHopOpening.linkCapabilities(LocalNodeCapabilities.forTransport(transport), rotatingAnnouncement != null, transport)
                val link = openLink(context, device, transport, phyPreference, nodeIdPrefix, ioConfig, identity, capabilities, wifiDial)
                // The hop's peer must be the receiver that was advertised: its six-byte prefix, or
                // the opening of its rotating id.
                val opening = rotatingAnnouncement?.let { LinkOpeningExchange.exchange(link, capabilities, emptyList()) }
                require(
                    if (rotatingAnnouncement == null) {
                        val exempt = StreamHopPeerBinding.relayExempt(link.peerCapabilities.maxChildren, rotating = false)
                        StreamHopPeerBinding.linkMatchesOffer(link.peerNodeId, nodeIdPrefix, exempt)
                    } else {
                        StreamHopOpening.check(
                            rotatingAnnouncement, RotatingDiscoveryIds.ROLE_VIEWER_REQUEST, link.peerNodeId, opening.orEmpty(),
                        ) == DiscoverySelectionCheck.Result.PASS
                    },
                ) {
                    "Receiver identity changed after discovery"
                }
                // A relay that carries the stream on to two or more viewers (its advertised child
                // count) takes the group setup: each viewer's own handshake, then one stream key.
                val group = link.peerCapabilities.maxChildren.takeIf { it >= 2 }?.let {
                    BroadcastGroupHandshake.initiate(context, link, identity, capabilities, it)
                }
                val endToEnd = if (group == null) EndToEndVideoHandshake.initiate(link, identity, capabilities) else null
                peerNode = link.peerNodeId
                childCanRelay = link.peerCapabilities.maxChildren > 0
                mediaKey = endToEnd?.renewalKey?.copyOf()
                // Audio live binds the mesh stream to its signer's stream ID and sends the signed header.
                val signer = audioLiveConfig?.signer
                val writer = EndToEndStreamWriter(
                    link.writer, endToEnd?.sealer ?: checkNotNull(group).streamSealer, identity.nodeId,
                    useMeshEnvelope = true, meshStreamId = signer?.streamId ?: group?.streamId,
                )
                if (signer != null) writer.writeAudioLiveHeader(signer) else writer.writeHeader(codec.protocolId, settings, rotationDegrees, includeAudio)
                link.writer.flush()
                loadHandle = NodeLinkLoad.open(transport, LinkDirection.SEND)
                pacer = if (DebugTunables.linkPacing) {
                    LinkPacer(LinkCapacity.priorKbps(transport).toInt()).also {
                        // A Wi-Fi viewer rides the native Wi-Fi Aware link, far faster than Bluetooth.
                        val carrier = if (wifiDial != null) CarrierKind.WIFI_AWARE else CarrierKind.BLUETOOTH
                        LinkPacerSeed.seed(it, transport, link.peerNodeId.shortLabel(), carrier)
                    }
                } else null
                lastHeartbeatNs = System.nanoTime()
                ready.set(true)
                onStatus("Authenticated ${link.peerNodeId.shortLabel()}; sending ${codec.displayName}.")
                onAuthenticated()
                thread(name = "BluetoothVideoSenderControl") { readControls(link, endToEnd?.opener, group) }
                writeLoop(link, writer, signer != null)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                if (running.get()) onStatus("Stopped: ${error.message ?: error.javaClass.simpleName}")
            } finally {
                close()
            }
        }
    }

    private fun openLink(
        context: Context,
        device: BluetoothDevice,
        transport: BluetoothTransportOption,
        phyPreference: BlePhyPreference,
        nodeIdPrefix: ByteArray,
        ioConfig: VideoStreamIoConfig,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        wifiDial: (() -> WifiNativeConnection)?,
    ): SecureBluetoothSession {
        fun handshake(input: InputStream, output: OutputStream) = SecureBluetoothHandshake.initiate(
            BufferedInputStream(input, ioConfig.bufferBytes),
            BufferedOutputStream(output, ioConfig.bufferBytes),
            identity,
            capabilities,
        )
        if (wifiDial != null) {
            val connection = wifiDial()
            closeLink = connection.close
            return handshake(connection.input, connection.output)
        }
        return when (transport) {
            BluetoothTransportOption.BLE_L2CAP -> {
                var control: BleL2capControlConnection? = null
                val socket = BleCocClient.connect(context, device, onStatus, phyPreference, "viewer") { control = it }
                closeLink = {
                    runCatching { socket.close() }
                    control?.close()
                }
                if (!socket.isConnected) socket.connect()
                handshake(socket.inputStream, socket.mediaOutputStream(false))
            }
            BluetoothTransportOption.BLE_GATT -> {
                val connection = GattVideoClient.open(context, device, phyPreference, onStatus = onStatus)
                closeLink = { runCatching { connection.close() } }
                handshake(connection.inputStream, connection.outputStream)
            }
            BluetoothTransportOption.CLASSIC_RFCOMM -> {
                val adapter = requireNotNull(BluetoothAdapter.getDefaultAdapter()) { "Bluetooth is unavailable" }
                ClassicConnector.connect(
                    context = context,
                    adapter = adapter,
                    discovered = device,
                    announcedPrefix = nodeIdPrefix,
                    role = ClassicRole.STREAM_SENDER,
                    verifyLinkPrefix = true,
                    totalBudgetMs = CONNECT_BUDGET_MS,
                    allowInquiry = false,
                    isCancelled = { !running.get() },
                    onSocket = { socket -> closeLink = { runCatching { socket.close() } } },
                    handshake = { socket -> handshake(socket.inputStream, socket.mediaOutputStream(false)) },
                    onStatus = onStatus,
                ).session
            }
        }
    }

    /**
     * Receiver controls: heartbeats, key-frame requests and the end acknowledgement. Controls are
     * opened with the end-to-end key, so a hop in between cannot forge them.
     */
    private fun readControls(link: SecureBluetoothSession, opener: EndToEndContentOpener?, group: BroadcastGroupSourceSession?) {
        // A group's viewers that acknowledged the end or left.
        var groupDone = 0
        try {
            while (running.get()) {
                val control = if (group == null) {
                    EndToEndStreamProtocol.readSourceControl(link.reader, checkNotNull(opener))
                } else {
                    readGroupControl(link, group)
                }
                when (control) {
                    null -> {
                        groupDone++
                        if (group != null && groupDone >= group.receiverCount) endAcknowledged.countDown()
                    }
                    SourceControlMessage.LINK_HEARTBEAT -> lastHeartbeatNs = System.nanoTime()
                    SourceControlMessage.KEY_FRAME_REQUEST -> {
                        lastHeartbeatNs = System.nanoTime()
                        // The receiver's first request is its join: it has no picture yet.
                        if (!joinKeyFrameAsked) {
                            joinKeyFrameAsked = true
                            onRemoteJoinKeyFrame()
                        } else {
                            onRemoteKeyFrameNeeded()
                        }
                    }
                    SourceControlMessage.STREAM_END_ACK -> {
                        // A group's end is acknowledged once every viewer has acknowledged it or left.
                        if (group != null && ++groupDone < group.receiverCount) continue
                        endAcknowledged.countDown()
                        return
                    }
                    SourceControlMessage.ROUTE_WITHDRAWAL_ACK -> Unit
                }
            }
        } catch (_: Exception) {
            // A closed link ends the reader; the writer notices on its next write.
            if (running.get()) close()
        }
    }

    /**
     * A group relay's next control: a viewer's key-frame request or end acknowledgement, opened
     * with that viewer's own endpoint, the relay's heartbeat, or (null) an admitted viewer leaving.
     */
    private fun readGroupControl(link: SecureBluetoothSession, group: BroadcastGroupSourceSession): SourceControlMessage? {
        val record = link.reader.read()
        if (record.type == SecureRecordType.LINK_HEARTBEAT) {
            SecureLinkControlProtocol.requireHeartbeat(record)
            return SourceControlMessage.LINK_HEARTBEAT
        }
        require(record.type == SecureRecordType.GROUP_CONTROL) { "Unexpected group source control record ${record.type}" }
        val control = GroupRelayControlCodec.decode(record.payload)
        return when (control.type) {
            GroupRelayControlType.RECEIVER_CONTROL ->
                if (group.openReceiverControl(control.receiverNodeId, control.payload).type == EndToEndContentType.KEY_FRAME_REQUEST) {
                    SourceControlMessage.KEY_FRAME_REQUEST
                } else {
                    SourceControlMessage.STREAM_END_ACK
                }
            GroupRelayControlType.RECEIVER_LEFT ->
                if (group.markReceiverDisconnected(control.receiverNodeId)) null
                else SourceControlMessage.LINK_HEARTBEAT.also { group.markRefusedReceiverLeft(control.receiverNodeId) }
            else -> error("Unexpected group control ${control.type}")
        }
    }

    private fun writeLoop(link: SecureBluetoothSession, writer: EndToEndStreamWriter, audioLive: Boolean) {
        val heartbeats = expectsPeriodicChildHeartbeat()
        var lastHeartbeatSentNs = System.nanoTime()
        var windowStartNs = System.nanoTime()
        var sent = 0L
        while (running.get()) {
            val item = queue.poll(receiverHeartbeatIntervalMs(transport), TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            if (item != null) {
                val linkPacer = pacer
                var heldNs = 0L
                if (linkPacer != null) {
                    val wait = awaitLinkCredit(linkPacer, { item.flags and StreamProtocol.FLAG_AUDIO != 0 }, running::get)
                    linkPacer.noteHeld(wait.sleptNs)
                    heldNs = wait.sleptNs
                }
                val writeStartNs = System.nanoTime()
                val bytes = if (item.state != null) {
                    writer.writeState(item.state)
                } else if (audioLive) {
                    // An audio-live record is queued as the signer made it and goes out unchanged.
                    writer.writeAudioLiveRecord(AudioLiveSignedRecord(item.flags, item.presentationTimeUs, item.payload))
                } else {
                    writer.writePacket(item.flags, item.presentationTimeUs, item.payload)
                }
                link.writer.flush()
                pacer?.apply {
                    noteWriteBlocked(System.nanoTime() - writeStartNs)
                    onSent(bytes)
                }
                loadHandle?.add(bytes)
                val writtenNs = System.nanoTime()
                if (item.flags and StreamProtocol.FLAG_KEY_FRAME != 0) burst.onLargeFrameWritten(writtenNs)
                delivery.onWritten(writtenNs, bytes, backlogged = queue.isNotEmpty(), heldNs = heldNs)
                sent += bytes
                if (item.state == StreamLifecycleState.ENDED) {
                    // The link stays open for the receiver's acknowledgement before it closes.
                    endAcknowledged.await(END_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    return
                }
            }
            if (heartbeats && now - lastHeartbeatSentNs >= receiverHeartbeatIntervalMs(transport) * 1_000_000L) {
                SecureLinkControlProtocol.writeHeartbeat(link.writer)
                link.writer.flush()
                lastHeartbeatSentNs = now
            }
            if (heartbeats && now - lastHeartbeatNs >= receiverHeartbeatTimeoutNs(transport)) {
                error("Receiver heartbeat timed out")
            }
            if (now - windowStartNs >= SAMPLE_WINDOW_NS) {
                val windowNs = now - windowStartNs
                val backlogMs = queue.peek()?.let { (now - it.queuedAtNs) / 1_000_000L } ?: 0L
                onLinkSample(
                    LinkRateSample(
                        windowNs = windowNs,
                        offeredBytes = offeredBytes.getAndSet(0L),
                        sentBytes = sent,
                        backlogAgeMs = backlogMs.toInt(),
                        largeFrameGrace = burst.draining(now, queue.sumOf { it.payload.size.toLong() }),
                        measuredLinkKbps = delivery.estimateKbps(now) ?: 0,
                        largeFrameAgeMs = burst.largeFrameAgeMs(now),
                    ),
                )
                windowStartNs = now
                sent = 0L
            }
        }
    }

    /**
     * Queues one media record. Codec configuration always gets a place; when media no
     * longer fits, the queued media is dropped and a key frame is asked for, so the receiver
     * resumes at a clean point rather than decoding across a hole.
     */
    fun send(flags: Int, presentationTimeUs: Long, bytes: ByteArray) {
        if (!running.get() || !ready.get()) return
        val item = Item(flags, presentationTimeUs, bytes)
        if (!queue.offer(item)) {
            queue.removeIf { it.state == null && it.flags and StreamProtocol.FLAG_CODEC_CONFIG == 0 }
            onRemoteKeyFrameNeeded()
            queue.offer(item)
        }
        offeredBytes.addAndGet(bytes.size.toLong())
        // A key frame is the large frame whose burst may drain late without the link being short.
        if (flags and StreamProtocol.FLAG_KEY_FRAME != 0) burst.onLargeFrameQueued(item.queuedAtNs)
        audioQueue?.afterEnqueue(item, item.queuedAtNs)
    }

    fun sendMediaState(state: StreamLifecycleState) = queueState(state)

    fun pauseStream() {
        paused.set(true)
        queueState(StreamLifecycleState.PAUSED)
    }

    /** Re-sends the pause so a receiver that missed it still shows the paused state. */
    fun repeatPausedState() {
        if (paused.get()) queueState(StreamLifecycleState.PAUSED)
    }

    fun resumeStream() {
        if (paused.compareAndSet(true, false)) queueState(StreamLifecycleState.LIVE)
    }

    /** Removes an audio-live child's queued audio records (AudioLiveShed's sheddable ones); returns how many. */
    fun discardQueuedAudioRecords(): Int = audioQueue?.discardSheddable()?.size ?: 0

    /**
     * This phone withdraws the receiver for lack of its own airtime: the load window learns it,
     * and the link closes so the receiver looks for another route.
     */
    fun withdrawForLocalCapacity() {
        loadHandle?.withdrawnForLocalCapacity()
        close()
    }

    /** Sends the terminal state, waits briefly for the receiver's acknowledgement, then closes. */
    fun endStream() {
        if (!running.get()) return
        if (ready.get()) {
            queueState(StreamLifecycleState.ENDED)
            endAcknowledged.await(END_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
        close()
    }

    private fun queueState(state: StreamLifecycleState) {
        if (!running.get() || !ready.get()) return
        // A state must not be lost to a full queue: media makes room for it.
        while (!queue.offer(Item(0, 0L, ByteArray(0), state))) {
            if (!queue.removeIf { it.state == null }) return
        }
    }

    override fun close() {
        running.set(false)
        queue.clear()
        runCatching { closeLink() }
        loadHandle?.close()
        mediaKey?.fill(0)
        if (removed.compareAndSet(false, true)) onRemoved()
    }

    private companion object {
        const val SAMPLE_WINDOW_NS = 1_000_000_000L
        const val END_ACK_TIMEOUT_MS = 2_000L
        const val CONNECT_BUDGET_MS = 30_000L
    }
}
