/*
 * Relays one live stream from a source phone to one or more receivers without opening its content.
 * start runs on a worker thread: it dials and authenticates every receiver first, then advertises
 * and accepts the source, and then either relayStream (one receiver) or relayGroupStream (several)
 * passes the end-to-end handshake through and forwards mesh envelopes through a MeshRelayCore.
 * Per-receiver writer threads drain the core's queues; control-reader threads carry key-frame
 * requests and end acknowledgements upstream, and an upstream thread also writes heartbeats and
 * watches the receivers' heartbeats. The running flag gates every loop. The volatile fields and
 * lists hold every socket, session and thread, so failLink, close and the worker's finally block
 * can tear them down from any thread.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Closeable relay driven either by start over Bluetooth or by relay over links that are already
 * open; both paths set running with compareAndSet, so one instance relays at most one stream at a
 * time and must not be started again while running.
 */
internal class BluetoothVideoRelay(
    private val onStatus: (String) -> Unit,
    private val onStopped: () -> Unit,
    /** The size of each stream record the source sends, as it arrives (an audio relay's inbound rate). */
    private val onSourceBytes: (Int) -> Unit = {},
) : Closeable {
    // Set by compareAndSet in start or relay, and cleared by failLink, close or a finally block;
    // every worker loop checks it, so clearing it ends forwarding.
    private val running = AtomicBoolean(false)
    // Held so close can interrupt the worker; cleared by the worker itself once it has finished.
    @Volatile private var workerThread: Thread? = null
    @Volatile private var writerThread: Thread? = null
    @Volatile private var childControlThread: Thread? = null
    @Volatile private var upstreamControlThread: Thread? = null
    // Volatile because the worker thread sets these links while close or failLink may read and
    // close them on another thread.
    @Volatile private var upstreamServerSocket: Closeable? = null
    @Volatile private var upstreamSocket: BluetoothSocket? = null
    @Volatile private var downstreamSocket: BluetoothSocket? = null
    @Volatile private var upstreamSession: SecureBluetoothSession? = null
    @Volatile private var downstreamSession: SecureBluetoothSession? = null
    @Volatile private var upstreamDiscoveryAdvertiser: BleDiscoveryAdvertiser? = null
    @Volatile private var upstreamControlServer: BleL2capControlServer? = null
    @Volatile private var downstreamControlConnection: BleL2capControlConnection? = null
    @Volatile private var upstreamGattServer: GattVideoServer? = null
    @Volatile private var upstreamGattConnection: GattVideoConnection? = null
    @Volatile private var downstreamGattConnection: GattVideoConnection? = null
    // The group path opens several receivers, so every socket, GATT link, session and thread is
    // also kept in these lists for closeResources and closeLinks; the copy-on-write lists let them
    // iterate while another thread is still adding.
    private val downstreamSockets = CopyOnWriteArrayList<BluetoothSocket>()
    private val downstreamGattConnections = CopyOnWriteArrayList<GattVideoConnection>()
    private val downstreamSessions = CopyOnWriteArrayList<SecureBluetoothSession>()
    private val groupWriterThreads = CopyOnWriteArrayList<Thread>()
    private val groupControlThreads = CopyOnWriteArrayList<Thread>()

    // Single-receiver form; it delegates to the list form, which picks relayStream when the list
    // holds one session.
    fun start(
        context: Context,
        adapter: BluetoothAdapter,
        child: BleL2capPeer,
        transport: BluetoothTransportOption
    ) {
        start(context, adapter, listOf(child), transport)
    }

    fun start(
        context: Context,
        adapter: BluetoothAdapter,
        children: List<BleL2capPeer>,
        transport: BluetoothTransportOption
    ) {
        // Receivers are compared by the hash of their six-byte prefix, because ByteArray equality
        // is identity; two children announcing the same prefix give a set of size 1 for a list of
        // 2 and are rejected.
        require(children.isNotEmpty()) { "A relay needs at least one receiver" }
        require(children.mapTo(HashSet()) { it.announcement.nodeIdPrefix.contentHashCode() }.size == children.size) {
            "Relay receivers must be distinct"
        }
        // Fails on the caller's thread, before any thread starts, if a relay is already in
        // progress.
        check(running.compareAndSet(false, true)) { "Relay is already running" }
        workerThread = thread(name = "BluetoothVideoRelay") {
            OtherBluetoothMedia.manualRelayStarted()
            try {
                // Checked inside the worker so a mismatch ends in onStatus and onStopped, as every
                // other setup failure does, instead of being thrown to the caller.
                require(children.all { transportOption(it.announcement) == transport }) {
                    "Every selected receiver must advertise ${transport.shortLabel}"
                }
                val identity = AndroidNodeIdentityStore().getOrCreate()
                // Capabilities are built for the number of receivers, so peers learn how many
                // children this relay serves.
                val capabilities = LocalNodeCapabilities.forTransport(transport, children.size)
                // Receivers are dialled and authenticated one after another before the source
                // listener opens, so the source can only connect once the downstream path is
                // ready.
                val childSessions = children.map {
                    connectChild(context, adapter, it, transport, identity, capabilities)
                }
                val source = acceptSource(context, adapter, transport, identity, capabilities)
                if (childSessions.size == 1) {
                    relayStream(source, childSessions.single(), identity.nodeId, transport)
                } else {
                    relayGroupStream(source, childSessions, identity.nodeId, transport)
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                // Reported only while running is still true; after close or failLink has cleared
                // it, the error is a side effect of the teardown.
                if (running.get()) onStatus("Relay stopped: ${error.message ?: error.javaClass.simpleName}")
            } finally {
                OtherBluetoothMedia.manualRelayStopped()
                // running is cleared before resources close, so helper threads leave their loops
                // instead of reporting the I/O errors the closing causes.
                running.set(false)
                closeResources()
                workerThread = null
                // onStopped is called last, after every link and thread has been released.
                onStopped()
            }
        }
    }

    /**
     * Relays on links already made (e.g. Wi-Fi), on the calling thread, as [start] does on
     * Bluetooth: the receivers' links [children] are authenticated first, then the link the source
     * dialled, [source]. Every exit ends in onStopped.
     */
    fun relay(
        source: Pair<InputStream, OutputStream>,
        children: List<Pair<InputStream, OutputStream>>,
        transport: BluetoothTransportOption,
        identity: SigningIdentity = AndroidNodeIdentityStore().getOrCreate(),
    ) {
        // Runs on the calling thread and blocks it until the stream ends or fails.
        check(running.compareAndSet(false, true)) { "Relay is already running" }
        try {
            // Receivers' links are handshaked with initiate and the source's link with respond,
            // matching the Bluetooth path where this relay dials receivers and accepts the source.
            val capabilities = LocalNodeCapabilities.forTransport(transport, children.size)
            fun buffered(link: Pair<InputStream, OutputStream>) =
                BufferedInputStream(link.first, BUFFER_BYTES) to BufferedOutputStream(link.second, BUFFER_BYTES)
            // Each session goes into downstreamSessions as soon as it exists, so a failure on a
            // later link still closes the earlier ones.
            val down = children.map { child ->
                buffered(child).let { SecureBluetoothHandshake.initiate(it.first, it.second, identity, capabilities) }
                    .also(downstreamSessions::add)
            }
            val up = buffered(source).let { SecureBluetoothHandshake.respond(it.first, it.second, identity, capabilities) }
            upstreamSession = up
            if (down.size == 1) relayStream(up, down.single(), identity.nodeId, transport) else relayGroupStream(up, down, identity.nodeId, transport)
        } catch (error: Exception) {
            if (running.get()) onStatus("Relay stopped: ${error.message ?: error.javaClass.simpleName}")
        } finally {
            // The same cleanup order as the worker in start: clear running, close everything, then
            // signal onStopped.
            running.set(false)
            closeResources()
            onStopped()
        }
    }

    // Opens and authenticates one receiver on the chosen transport; it fails if the handshake does
    // not show support for that transport or if the peer's node ID no longer matches the announced
    // prefix.
    private fun connectChild(
        context: Context,
        adapter: BluetoothAdapter,
        child: BleL2capPeer,
        transport: BluetoothTransportOption,
        identity: SigningIdentity,
        capabilities: NodeCapabilities
    ): SecureBluetoothSession {
        onStatus("Relay connecting to next receiver ${child.label}…")
        // Classic links go through ClassicConnector, which verifies the link and runs the
        // handshake itself.
        if (transport == BluetoothTransportOption.CLASSIC_RFCOMM) {
            return connectClassicChild(
                context, adapter, child, transport, identity, capabilities
            )
        }
        val device = child.device
        // L2CAP gives a socket; GATT gives none here and opens a GATT connection below, so exactly
        // one of downstreamSocket and downstreamGatt is non-null per transport.
        val downstreamSocket = when (transport) {
            BluetoothTransportOption.BLE_L2CAP -> BleCocClient.connect(
                context,
                device,
                onStatus,
                BlePhyPreference.TWO_M,
                "relay-connect"
            ) { downstreamControlConnection = it }
            BluetoothTransportOption.CLASSIC_RFCOMM ->
                error("Classic children use connectClassicChild")
            BluetoothTransportOption.BLE_GATT -> null
        }
        this.downstreamSocket = downstreamSocket
        // The socket is registered before connect, so close can abort a connect that is still in
        // progress.
        downstreamSocket?.let { downstreamSockets.add(it) }
        // connect is called only if the client did not already return a connected socket.
        if (downstreamSocket != null && !downstreamSocket.isConnected) downstreamSocket.connect()
        if (transport == BluetoothTransportOption.BLE_L2CAP) {
            onStatus("Relay is keeping downstream GATT control active for CoC link priority.")
        }
        val downstreamGatt = if (transport == BluetoothTransportOption.BLE_GATT) {
            GattVideoClient.open(
                context,
                device,
                BlePhyPreference.TWO_M,
                BleConnectionPriority.HIGH,
                onStatus
            ).also {
                downstreamGattConnection = it
                downstreamGattConnections.add(it)
            }
        } else {
            null
        }
        // GATT streams win when present, otherwise the socket's; with neither the call fails
        // instead of passing nulls to the handshake.
        val input = downstreamGatt?.inputStream ?: downstreamSocket?.inputStream
            ?: error("Relay child input is unavailable")
        val output = downstreamGatt?.outputStream ?: downstreamSocket?.let {
            it.mediaOutputStream(true)
        } ?: error("Relay child output is unavailable")
        val session = SecureBluetoothHandshake.initiate(
            BufferedInputStream(input, BUFFER_BYTES),
            BufferedOutputStream(output, BUFFER_BYTES),
            identity,
            capabilities
        )
        // The peer's opt-in from the handshake is copied onto this session's reader.
        session.reader.acceptWifi = session.wifiReadOptIn
        // The masks are ANDed and then compared, so a peer that sets any bit of this transport's
        // mask passes; with no such bit the result is 0 and the receiver is rejected.
        require(session.peerCapabilities.transportMask and transport.capabilityMask != 0) {
            "Next receiver did not authenticate ${transport.shortLabel} support"
        }
        // The first six bytes of the authenticated node ID must equal the prefix from discovery;
        // copyOf(6) zero-pads a shorter ID, which then fails unless the announced prefix ends in
        // zeros.
        val peerPrefix = session.peerNodeId.toByteArray().copyOf(6)
        require(peerPrefix.contentEquals(child.announcement.nodeIdPrefix)) {
            "Next receiver identity changed after discovery"
        }
        downstreamSession = session
        downstreamSessions.add(session)
        // No-op when no L2CAP control connection was opened.
        downstreamControlConnection?.requestPhyAfterConnect("relay")
        onStatus("Relay authenticated next receiver ${session.peerNodeId.shortLabel()}.")
        return session
    }

    // Classic counterpart of connectChild: ClassicConnector gets a 30 000 ms budget and runs the
    // handshake and the transport check through the callbacks given here.
    private fun connectClassicChild(
        context: Context,
        adapter: BluetoothAdapter,
        child: BleL2capPeer,
        transport: BluetoothTransportOption,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
    ): SecureBluetoothSession {
        val connected = ClassicConnector.connect(
            context = context,
            adapter = adapter,
            discovered = child.device,
            announcedPrefix = child.announcement.nodeIdPrefix,
            role = ClassicRole.STREAM_RELAY,
            verifyLinkPrefix = true,
            totalBudgetMs = CONNECTION_TIMEOUT_SECONDS * 1_000L,
            allowInquiry = false,
            isCancelled = { !running.get() },
            onSocket = { connectedSocket ->
                downstreamSocket = connectedSocket
                downstreamSockets.add(connectedSocket)
            },
            handshake = { connectedSocket ->
                SecureBluetoothHandshake.initiate(
                    BufferedInputStream(connectedSocket.inputStream, BUFFER_BYTES),
                    BufferedOutputStream(connectedSocket.mediaOutputStream(true), BUFFER_BYTES),
                    identity,
                    capabilities,
                )
            },
            verify = { validatedSession ->
                require(validatedSession.peerCapabilities.transportMask and
                    transport.capabilityMask != 0) {
                    "Next receiver did not authenticate ${transport.shortLabel} support"
                }
            },
            onStatus = onStatus,
        )
        // The socket the connector finally used replaces whatever onSocket stored last.
        downstreamSocket = connected.socket
        val session = connected.session
        session.reader.acceptWifi = session.wifiReadOptIn
        downstreamSession = session
        downstreamSessions.add(session)
        downstreamControlConnection?.requestPhyAfterConnect("relay")
        onStatus(
            "Relay authenticated next receiver ${session.peerNodeId.shortLabel()}."
        )
        return session
    }

    // Advertises this node, waits for the source on the chosen transport, and then authenticates
    // it as responder; the source must show support for that transport.
    private fun acceptSource(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        identity: SigningIdentity,
        capabilities: NodeCapabilities
    ): SecureBluetoothSession {
        // The announced prefix is the first six bytes of this node's ID, the same six bytes
        // receivers check in connectChild.
        val advertisedPrefix = identity.nodeId.toByteArray().copyOf(6)
        val announcement = DiscoveryAnnouncement(
            advertisedPrefix,
            transport.discoveryFlag or 3,
            VideoCodecMap.helloMaskToSummary(
                capabilities.decodeCodecMask
            ),
            0,
            1,
            0,
        )
        // Each accept helper stores its listener and link in fields, so close can unblock a wait
        // that is still running.
        val (input, output) = when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> {
                acceptClassicSource(adapter, announcement)
            }
            BluetoothTransportOption.BLE_L2CAP -> acceptCocSource(context, adapter, announcement)
            BluetoothTransportOption.BLE_GATT -> {
                acceptGattSource(context, adapter, announcement)
            }
        }
        val session = SecureBluetoothHandshake.respond(
            BufferedInputStream(input, BUFFER_BYTES),
            BufferedOutputStream(output, BUFFER_BYTES),
            identity,
            capabilities
        )
        require(session.peerCapabilities.transportMask and transport.capabilityMask != 0) {
            "Source did not authenticate ${transport.shortLabel} support"
        }
        // Only classic links have a socket whose peer address is recorded here, together with the
        // authenticated node ID and pseudonym flag.
        if (transport == BluetoothTransportOption.CLASSIC_RFCOMM) {
            learnClassicPeerAddress(upstreamSocket, session.peerNodeId,
                "incoming", session.peerPseudonymous)
        }
        upstreamSession = session
        onStatus("Relay authenticated source ${session.peerNodeId.shortLabel()}.")
        return session
    }

    private fun acceptClassicSource(
        adapter: BluetoothAdapter,
        announcement: DiscoveryAnnouncement,
    ): Pair<InputStream, OutputStream> {
        // The listener opens before the advertiser starts, so a source that sees the advertisement
        // finds the socket ready.
        val serverSocket = ClassicSockets.listen(
            adapter, "Bluetooth Video Relay", ClassicRole.STREAM_RELAY)
        upstreamServerSocket = serverSocket
        val advertiser = BleDiscoveryAdvertiser(adapter, announcement, onStatus)
        advertiser.start()
        upstreamDiscoveryAdvertiser = advertiser
        onStatus("Classic relay is advertising. Start the source phone now.")
        // Blocks until the source dials; closeLinks closes upstreamServerSocket, which makes this
        // accept fail during a stop.
        val socket = serverSocket.accept().also(ClassicRfcommCap::note)
        upstreamSocket = socket
        // Advertising ends once a source has connected, so no second source is invited.
        upstreamDiscoveryAdvertiser?.close()
        upstreamDiscoveryAdvertiser = null
        return socket.inputStream to socket.mediaOutputStream(true)
    }

    private fun acceptCocSource(
        context: Context,
        adapter: BluetoothAdapter,
        announcement: DiscoveryAnnouncement,
    ): Pair<InputStream, OutputStream> {
        // The control server advertises the listener's PSM, so the source learns where to connect.
        val serverSocket = CocListeners.listen(adapter, "relay")
        upstreamServerSocket = serverSocket
        val advertiser = BleL2capControlServer(
            context, adapter, serverSocket.psm, announcement, onStatus
        )
        upstreamControlServer = advertiser
        advertiser.start()
        onStatus("CoC relay is advertising. Start the source phone now.")
        val socket = serverSocket.accept()
        upstreamSocket = socket
        // Only advertising stops; the control server itself stays open until closeResources, which
        // keeps the GATT control link alive alongside the CoC link.
        advertiser.stopAdvertising()
        onStatus("Relay is keeping upstream GATT control active for CoC link priority.")
        return socket.inputStream to socket.mediaOutputStream(true)
    }

    private fun acceptGattSource(
        context: Context,
        adapter: BluetoothAdapter,
        announcement: DiscoveryAnnouncement,
    ): Pair<InputStream, OutputStream> {
        // Capacity 1: the first connection is kept and offer drops any later ones.
        val accepted = LinkedBlockingQueue<GattVideoConnection>(1)
        val server = GattVideoServer(
            context, adapter, announcement, BlePhyPreference.TWO_M, onStatus
        ) { connection -> accepted.offer(connection) }
        upstreamGattServer = server
        server.start()
        onStatus("GATT relay is advertising. Start the source phone now.")
        // Waits up to CONNECTION_TIMEOUT_SECONDS (30 s), then fails the relay.
        val connection = accepted.poll(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            ?: error("Timed out waiting for the GATT source")
        upstreamGattConnection = connection
        return connection.inputStream to connection.outputStream
    }

    // Single-receiver relay: it proxies the end-to-end handshake, starts the writer and control
    // threads, and then forwards envelopes until the terminal one, a failure or a stop.
    private fun relayStream(
        source: SecureBluetoothSession,
        child: SecureBluetoothSession,
        localNodeId: NodeId,
        transport: BluetoothTransportOption
    ) {
        // This first record is read directly, so the source must open with the end-to-end
        // handshake before any heartbeat.
        val upstreamRecord = source.reader.read()
        require(upstreamRecord.type == SecureRecordType.END_TO_END_HANDSHAKE) {
            "Source did not start an end-to-end handshake"
        }
        val upstreamHello = HandshakeHelloCodec.decode(upstreamRecord.payload)
        require(upstreamHello.role == HandshakeRole.INITIATOR) { "Invalid end-to-end source role" }
        MeshHandshake.verify(upstreamHello, HandshakePurpose.END_TO_END)
        // The hello is passed on byte for byte; the relay only checks its role and validity, so
        // the two endpoints agree a key between themselves.
        child.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, upstreamRecord.payload)
        child.writer.flush()
        // readSkippingBwf1 is used on every read from the receiver, here and in the control
        // readers.
        val downstreamRecord = child.reader.readSkippingBwf1()
        require(downstreamRecord.type == SecureRecordType.END_TO_END_HANDSHAKE) {
            "Final receiver did not answer the end-to-end handshake"
        }
        val downstreamHello = HandshakeHelloCodec.decode(downstreamRecord.payload)
        require(downstreamHello.role == HandshakeRole.RESPONDER) {
            "Invalid end-to-end receiver role"
        }
        MeshHandshake.verify(downstreamHello, HandshakePurpose.END_TO_END)
        // The receiver's answer goes back to the source unchanged, which completes the end-to-end
        // handshake through the relay.
        source.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, downstreamRecord.payload)
        source.writer.flush()

        val queueCapacity = RELAY_QUEUE_CAPACITY
        val thinDiscardable = DebugTunables.experimentalTemporalLayers
        val relay = MeshRelayCore(
            localNodeId,
            thinDiscardable = thinDiscardable,
        )
        relay.addChild(child.peerNodeId)
        // Capacity 1: the child control reader replaces any pending control with the newest one.
        val childControls = ArrayBlockingQueue<ByteArray>(1)
        // Released once the upstream writer has sent the receiver's STREAM_END_ACK to the source.
        val terminalAckForwarded = CountDownLatch(1)
        // Written by the child control reader on every accepted record and read by the upstream
        // writer for its timeout.
        val lastChildHeartbeat = AtomicLong(System.nanoTime())
        // The threads start before the header is read, so heartbeats and key-frame requests flow
        // from the first moment.
        startChildWriter(child, relay)
        startChildControlReader(child, childControls, lastChildHeartbeat)
        startUpstreamControlWriter(source, childControls, lastChildHeartbeat,
            terminalAckForwarded, transport)

        // The first content must be the stream header; its stream ID then binds every later
        // envelope.
        val header = decodeSourceEnvelope(readSourceRecord(source), upstreamHello.nodeId)
        require(
            EndToEndContentProtocol.inspect(header.payload).type ==
                EndToEndContentType.STREAM_HEADER
        ) { "First end-to-end content record is not a stream header" }
        // receive queues the envelope for the child's writer thread; any rejection ends the relay.
        val headerResult = relay.receive(upstreamHello.nodeId, header)
        require(headerResult.rejected == null) {
            "Relay rejected the stream header: ${headerResult.rejected}"
        }
        var received = 0L
        onStatus(
            "Relaying opaque end-to-end encrypted media from " +
                "${upstreamHello.nodeId.shortLabel()} to " +
                "${downstreamHello.nodeId.shortLabel()} without decrypting or re-encoding it. " +
                "Mesh ${header.streamId}, TTL ${header.ttl - 1}."
        )
        // Each pass takes one envelope from the source; the loop ends on the terminal envelope, a
        // failure, or running being cleared.
        while (running.get()) {
            val envelope = decodeSourceEnvelope(readSourceRecord(source), upstreamHello.nodeId)
            require(envelope.streamId == header.streamId) { "Mesh stream ID changed at relay" }
            val content = EndToEndContentProtocol.inspect(envelope.payload)
            require(
                content.type == EndToEndContentType.MEDIA_PACKET ||
                    content.type == EndToEndContentType.STREAM_STATE
            ) { "Unexpected source content ${content.type}" }
            val result = relay.receive(upstreamHello.nodeId, envelope)
            require(result.rejected == null) { "Relay rejected source packet: ${result.rejected}" }
            received++
            // 0x20 marks the terminal envelope of the stream.
            if (envelope.flags and 0x20 != 0) {
                // The receiver's queue is drained before waiting, so the terminal state reaches it
                // before the relay waits up to TERMINAL_ACK_TIMEOUT_MS (2 s) for the forwarded
                // acknowledgement.
                flushTerminalEnvelope(child, relay, child.peerNodeId)
                val acknowledged = terminalAckForwarded.await(
                    TERMINAL_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS
                )
                onStatus(if (acknowledged) {
                    "Relay forwarded the authenticated terminal state and receiver acknowledgement."
                } else {
                    "Relay flushed the terminal state; receiver acknowledgement timed out."
                })
                break
            }
            // One status line every STATUS_INTERVAL_PACKETS envelopes, e.g. after packets 75, 150
            // and 225.
            if (received % STATUS_INTERVAL_PACKETS == 0L) {
                val depth = relay.queueDepth(child.peerNodeId)
                val age = relay.backlogAgeMs(child.peerNodeId)
                val thinnedSuffix = if (thinDiscardable) {
                    " | thinned ${relay.thinnedFrames(child.peerNodeId)}"
                } else ""
                onStatus(
                    "Relay received $received packets | queue $depth/$queueCapacity | " +
                        "backlog $age ms | TTL ${envelope.ttl - 1}$thinnedSuffix"
                )
            }
        }
    }

    // Group relay: it proxies one endpoint handshake per receiver, then forwards a single stream
    // to all of them; a receiver that fails is removed while the rest carry on.
    private fun relayGroupStream(
        source: SecureBluetoothSession,
        children: List<SecureBluetoothSession>,
        localNodeId: NodeId,
        transport: BluetoothTransportOption
    ) {
        // Receivers are admitted one after another; each proxied handshake returns the source
        // endpoint's node ID as that receiver saw it.
        val upstreamNodeIds = children.map { child ->
            proxyGroupReceiverHandshake(source, child)
        }
        val distinctUpstreamNodeIds = upstreamNodeIds.toSet()
        // All receivers must have met the same source endpoint; any difference gives a set larger
        // than one and ends the relay.
        require(distinctUpstreamNodeIds.size == 1) {
            "Group source endpoint identity changed between receivers"
        }
        val upstreamNodeId = distinctUpstreamNodeIds.single()
        val queueCapacity = RELAY_QUEUE_CAPACITY
        val thinDiscardable = DebugTunables.experimentalTemporalLayers
        val relay = MeshRelayCore(
            localNodeId,
            thinDiscardable = thinDiscardable,
        )
        // Group controls from all receivers share one bounded queue drained by the upstream
        // writer; its capacity comes from MemoryThermalPolicy.
        val controls = BoundedControlQueue<GroupRelayControlMessage>(
            MemoryThermalPolicy.controlQueueCapacity(1024),
            "group relay")
        // Membership of the group: removeGroupChild deletes entries, and writer and reader loops
        // stop when their child is gone.
        val activeChildren = ConcurrentHashMap<NodeId, SecureBluetoothSession>()
        val lastHeartbeats = ConcurrentHashMap<NodeId, AtomicLong>()
        // Counts one per receiver: either its end acknowledgement was written upstream or it was
        // removed, so the terminal wait need not wait on receivers that left.
        val terminalAcknowledgements = CountDownLatch(children.size)
        children.forEach { child ->
            relay.addChild(child.peerNodeId)
            activeChildren[child.peerNodeId] = child
            lastHeartbeats[child.peerNodeId] = AtomicLong(System.nanoTime())
            startGroupChildWriter(child, relay, activeChildren, controls, terminalAcknowledgements)
            startGroupChildControlReader(
                child,
                relay,
                activeChildren,
                lastHeartbeats,
                controls,
                terminalAcknowledgements,
            )
        }
        startGroupUpstreamControlWriter(
            source,
            relay,
            activeChildren,
            lastHeartbeats,
            controls,
            terminalAcknowledgements,
            transport,
        )
        // Unlike the single-receiver path, the group header is decoded directly and checked
        // against the endpoint node ID the handshakes agreed on.
        val firstRecord = readSourceRecord(source)
        require(firstRecord.type == SecureRecordType.MESH_ENVELOPE) {
            "Group source did not send a mesh stream header"
        }
        val header = MeshEnvelopeCodec.decode(firstRecord.payload)
        require(header.sourceNodeId == upstreamNodeId) {
            "Group mesh source does not match the authenticated endpoint"
        }
        require(header.sourceNodeId != localNodeId) { "Relay received its own group stream" }
        val content = EndToEndContentProtocol.inspect(header.payload)
        require(content.type == EndToEndContentType.STREAM_HEADER) {
            "First group content record is not a stream header"
        }
        // The relay core is fed under the hop's authenticated peer node.
        val headerResult = relay.receive(source.peerNodeId, header)
        require(headerResult.rejected == null) {
            "Relay rejected the group stream header: ${headerResult.rejected}"
        }
        var received = 0L
        onStatus(
            "Relaying group-encrypted mesh ${header.streamId} to ${children.size} receivers " +
                "without decrypting or re-encoding it; TTL ${header.ttl - 1}."
        )
        while (running.get()) {
            val record = readSourceRecord(source)
            require(record.type == SecureRecordType.MESH_ENVELOPE) {
                "Unexpected group source record ${record.type}"
            }
            val envelope = MeshEnvelopeCodec.decode(record.payload)
            require(envelope.streamId == header.streamId) { "Group mesh stream ID changed" }
            require(envelope.sourceNodeId == header.sourceNodeId) { "Group mesh source changed" }
            val mediaContent = EndToEndContentProtocol.inspect(envelope.payload)
            require(
                mediaContent.type == EndToEndContentType.MEDIA_PACKET ||
                    mediaContent.type == EndToEndContentType.STREAM_STATE
            ) { "Unexpected group content ${mediaContent.type}" }
            val result = relay.receive(source.peerNodeId, envelope)
            // NO_CHILDREN means every receiver was removed; it is reported as a state failure
            // before any other rejection is checked.
            check(result.rejected != RelayRejection.NO_CHILDREN) {
                "Every group receiver disconnected"
            }
            require(result.rejected == null) { "Relay rejected group packet: ${result.rejected}" }
            received++
            // 0x20 marks the terminal envelope of the stream.
            if (envelope.flags and 0x20 != 0) {
                // A receiver whose queue does not drain within TERMINAL_FLUSH_TIMEOUT_NS makes
                // flushTerminalEnvelope throw, which ends the whole relay loop.
                activeChildren.forEach { (childNodeId, child) ->
                    flushTerminalEnvelope(child, relay, childNodeId)
                }
                val acknowledged = terminalAcknowledgements.await(
                    TERMINAL_ACK_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS,
                )
                onStatus(
                    if (acknowledged) {
                        "Relay forwarded every authenticated group terminal acknowledgement."
                    } else {
                        "Relay flushed the group terminal state; a receiver acknowledgement timed out."
                    }
                )
                break
            }
            if (received % STATUS_INTERVAL_PACKETS == 0L) {
                // Receivers are sorted by their string form so the status line keeps a stable
                // order, e.g. "ab12 q3/40 backlog 120 ms".
                val status = activeChildren.keys.sortedBy { it.toString() }.joinToString { childId ->
                    val thinnedSuffix = if (thinDiscardable) {
                        " t${relay.thinnedFrames(childId)}"
                    } else ""
                    "${childId.shortLabel()} q${relay.queueDepth(childId)}/$queueCapacity " +
                        "backlog ${relay.backlogAgeMs(childId)} ms$thinnedSuffix"
                }
                onStatus("Group relay $received packets | $status | TTL ${envelope.ttl - 1}")
            }
        }
    }

    // Admits one receiver: JOIN to the source, its SOURCE_HELLO to the receiver, the receiver's
    // hello back as RECEIVER_HELLO, then the source's WRAPPED_KEY forwarded as end-to-end content;
    // each step names this receiver and readGroupControl rejects any other.
    private fun proxyGroupReceiverHandshake(
        source: SecureBluetoothSession,
        child: SecureBluetoothSession,
    ): NodeId {
        writeGroupControl(source, GroupRelayControlMessage(
            GroupRelayControlType.JOIN, child.peerNodeId))
        val sourceHello = readGroupControl(
            source, GroupRelayControlType.SOURCE_HELLO, child.peerNodeId)
        val sourceHandshake = HandshakeHelloCodec.decode(sourceHello.payload)
        require(sourceHandshake.role == HandshakeRole.INITIATOR) {
            "Expected group source initiator"
        }
        child.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, sourceHello.payload)
        child.writer.flush()
        val childHello = child.reader.readSkippingBwf1()
        require(childHello.type == SecureRecordType.END_TO_END_HANDSHAKE) {
            "Group receiver did not answer the endpoint handshake"
        }
        val childHandshake = HandshakeHelloCodec.decode(childHello.payload)
        // The endpoint hello must carry the same node the hop authenticated, so one receiver
        // cannot answer for another.
        require(childHandshake.nodeId == child.peerNodeId) {
            "Group receiver identity changed"
        }
        writeGroupControl(source, GroupRelayControlMessage(
            GroupRelayControlType.RECEIVER_HELLO,
            child.peerNodeId,
            childHello.payload,
        ))
        val wrappedKey = readGroupControl(
            source, GroupRelayControlType.WRAPPED_KEY, child.peerNodeId)
        child.writer.write(SecureRecordType.END_TO_END_CONTENT, wrappedKey.payload)
        child.writer.flush()
        onStatus("Group receiver ${child.peerNodeId.shortLabel()} received its endpoint-wrapped key.")
        return sourceHandshake.nodeId
    }

    // Per-receiver writer: it drains that receiver's queue from the relay core until the receiver
    // is removed or the core returns null.
    private fun startGroupChildWriter(
        child: SecureBluetoothSession,
        relay: MeshRelayCore,
        activeChildren: ConcurrentHashMap<NodeId, SecureBluetoothSession>,
        controls: BoundedControlQueue<GroupRelayControlMessage>,
        terminalAcknowledgements: CountDownLatch,
    ) {
        val thread = thread(
            name = "BluetoothGroupRelayWriter-${child.peerNodeId.shortLabel()}"
        ) {
            try {
                while (running.get() && activeChildren.containsKey(child.peerNodeId)) {
                    val envelope = relay.take(child.peerNodeId) ?: break
                    child.writer.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))
                    child.writer.flush()
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                removeGroupChild(
                    child,
                    relay,
                    activeChildren,
                    controls,
                    terminalAcknowledgements,
                    "writer",
                    error,
                )
            }
        }
        groupWriterThreads.add(thread)
    }

    // Per-receiver control reader: it accepts heartbeats, key-frame requests and the end
    // acknowledgement, and stops after the acknowledgement or on any other record.
    private fun startGroupChildControlReader(
        child: SecureBluetoothSession,
        relay: MeshRelayCore,
        activeChildren: ConcurrentHashMap<NodeId, SecureBluetoothSession>,
        lastHeartbeats: ConcurrentHashMap<NodeId, AtomicLong>,
        controls: BoundedControlQueue<GroupRelayControlMessage>,
        terminalAcknowledgements: CountDownLatch,
    ) {
        val thread = thread(
            name = "BluetoothGroupRelayControl-${child.peerNodeId.shortLabel()}"
        ) {
            try {
                while (running.get() && activeChildren.containsKey(child.peerNodeId)) {
                    val record = child.reader.readSkippingBwf1()
                    when (record.type) {
                        SecureRecordType.LINK_HEARTBEAT ->
                            SecureLinkControlProtocol.requireHeartbeat(record)
                        SecureRecordType.END_TO_END_CONTENT -> {
                            val content = EndToEndContentProtocol.inspect(record.payload).type
                            require(content == EndToEndContentType.KEY_FRAME_REQUEST ||
                                content == EndToEndContentType.STREAM_END_ACK) {
                                "Unexpected group receiver control"
                            }
                            val control = GroupRelayControlMessage(GroupRelayControlType.RECEIVER_CONTROL,
                                child.peerNodeId, record.payload)
                            // The end acknowledgement uses offerMust so it is never dropped;
                            // key-frame requests are offered under a key of this receiver and the
                            // request kind.
                            if (content == EndToEndContentType.STREAM_END_ACK) {
                                controls.offerMust(control)
                            } else {
                                controls.offerKeyed(child.peerNodeId to "key-frame-request", control)
                            }
                            if (content == EndToEndContentType.STREAM_END_ACK) break
                        }
                        else -> error("Unexpected group child record ${record.type}")
                    }
                    // Any accepted record counts as proof of life for the heartbeat check in the
                    // upstream writer.
                    lastHeartbeats[child.peerNodeId]?.set(System.nanoTime())
                }
            } catch (error: Exception) {
                removeGroupChild(
                    child,
                    relay,
                    activeChildren,
                    controls,
                    terminalAcknowledgements,
                    "control",
                    error,
                )
            }
        }
        groupControlThreads.add(thread)
    }

    // Single upstream writer for the group: it sends queued group controls to the source, writes
    // heartbeats, and removes receivers whose heartbeats stop.
    private fun startGroupUpstreamControlWriter(
        source: SecureBluetoothSession,
        relay: MeshRelayCore,
        activeChildren: ConcurrentHashMap<NodeId, SecureBluetoothSession>,
        lastHeartbeats: ConcurrentHashMap<NodeId, AtomicLong>,
        controls: BoundedControlQueue<GroupRelayControlMessage>,
        terminalAcknowledgements: CountDownLatch,
        transport: BluetoothTransportOption,
    ) {
        upstreamControlThread = thread(name = "BluetoothGroupRelayUpstreamControl") {
            try {
                while (running.get()) {
                    // The poll waits at most LINK_HEARTBEAT_INTERVAL_MS (2 s), which sets the pace
                    // of heartbeats and timeout checks when no control arrives.
                    val control = controls.poll(
                        LINK_HEARTBEAT_INTERVAL_MS,
                        TimeUnit.MILLISECONDS,
                    )
                    if (control != null) {
                        source.writer.write(
                            SecureRecordType.GROUP_CONTROL,
                            GroupRelayControlCodec.encode(control),
                        )
                        // The latch counts down only after the acknowledgement has been written to
                        // the source, so the terminal wait covers its forwarding.
                        if (control.type == GroupRelayControlType.RECEIVER_CONTROL) {
                            val content = EndToEndContentProtocol.inspect(control.payload)
                            if (content.type ==
                                EndToEndContentType.STREAM_END_ACK
                            ) {
                                terminalAcknowledgements.countDown()
                            }
                        }
                    }
                    // Depends only on the transport; when true a heartbeat goes out on every pass,
                    // i.e. after each control or about every 2 s.
                    val heartbeatDue = usesPeriodicReceiverHeartbeat(transport)
                    if (heartbeatDue) SecureLinkControlProtocol.writeHeartbeat(source.writer)
                    // Flushes only when something was written, so an idle pass without heartbeats
                    // writes nothing.
                    if (control != null || heartbeatDue) source.writer.flush()
                    if (heartbeatDue) {
                        val now = System.nanoTime()
                        // A snapshot is iterated. A receiver last heard at time t is removed at
                        // the first pass at or after t + 8 s.
                        lastHeartbeats.entries.toList().forEach { (childNodeId, lastHeartbeat) ->
                            if (now - lastHeartbeat.get() >= LINK_HEARTBEAT_TIMEOUT_NS) {
                                activeChildren[childNodeId]?.let { child ->
                                    removeGroupChild(
                                        child,
                                        relay,
                                        activeChildren,
                                        controls,
                                        terminalAcknowledgements,
                                        "heartbeat",
                                        IllegalStateException(
                                            "Immediate child heartbeat timed out"),
                                    )
                                }
                            }
                        }
                    }
                    // Once no receiver is left the thread fails, which reaches failLink and stops
                    // the relay.
                    check(activeChildren.isNotEmpty()) { "Every group receiver disconnected" }
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                failLink("Group relay upstream control stopped: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Removes one receiver after its writer, control reader or heartbeat failed.
    private fun removeGroupChild(
        child: SecureBluetoothSession,
        relay: MeshRelayCore,
        activeChildren: ConcurrentHashMap<NodeId, SecureBluetoothSession>,
        controls: BoundedControlQueue<GroupRelayControlMessage>,
        terminalAcknowledgements: CountDownLatch,
        component: String,
        error: Exception,
    ) {
        // remove(key, value) succeeds for only one caller, so when several threads fail for the
        // same receiver it is removed, counted and reported once.
        if (!activeChildren.remove(child.peerNodeId, child)) return
        relay.removeChild(child.peerNodeId)
        child.close()
        // The source is always told the receiver left, and offerMust keeps that notice from being
        // dropped.
        controls.offerMust(GroupRelayControlMessage(
            GroupRelayControlType.RECEIVER_LEFT,
            child.peerNodeId,
        ))
        // Counts for the departed receiver, so the terminal wait does not run to its timeout.
        terminalAcknowledgements.countDown()
        onStatus(
            "Removed group receiver ${child.peerNodeId.shortLabel()} after $component stopped: " +
                (error.message ?: error.javaClass.simpleName)
        )
        // Losing the last receiver stops the whole relay.
        if (activeChildren.isEmpty()) failLink("Every group receiver disconnected")
    }

    // Used only while admitting receivers: it reads raw records, so a heartbeat here fails the
    // check, and the message must be the expected type for the expected receiver.
    private fun readGroupControl(
        session: SecureBluetoothSession,
        expected: GroupRelayControlType,
        receiver: NodeId,
    ): GroupRelayControlMessage {
        val record = session.reader.read()
        require(record.type == SecureRecordType.GROUP_CONTROL) { "Expected group relay control" }
        return GroupRelayControlCodec.decode(record.payload).also {
            require(it.type == expected) { "Expected $expected group control" }
            require(it.receiverNodeId == receiver) { "Group control receiver changed" }
        }
    }

    private fun writeGroupControl(
        session: SecureBluetoothSession,
        message: GroupRelayControlMessage,
    ) {
        // Flushed at once, because the next step waits for the source's answer.
        session.writer.write(SecureRecordType.GROUP_CONTROL, GroupRelayControlCodec.encode(message))
        session.writer.flush()
    }

    /** The source's next stream record; its link heartbeats (every 2 s) only prove it alive. */
    private fun readSourceRecord(source: SecureBluetoothSession): SecureRecord {
        while (true) {
            val record = source.reader.read()
            // onSourceBytes gets the payload size of each non-heartbeat record; heartbeats are
            // validated and skipped.
            if (record.type != SecureRecordType.LINK_HEARTBEAT) return record.also { onSourceBytes(it.payload.size) }
            SecureLinkControlProtocol.requireHeartbeat(record)
        }
    }

    // Checks that a source record is a mesh envelope from the endpoint named in the end-to-end
    // handshake and that its flags agree with its content.
    private fun decodeSourceEnvelope(record: SecureRecord, expectedSource: NodeId): MeshEnvelope {
        require(record.type == SecureRecordType.MESH_ENVELOPE) {
            "Source did not send the serialized mesh envelope"
        }
        val envelope = MeshEnvelopeCodec.decode(record.payload)
        require(envelope.sourceNodeId == expectedSource) {
            "Mesh source identity does not match the endpoint handshake"
        }
        val content = EndToEndContentProtocol.inspect(envelope.payload)
        // 0x20 set means this is the terminal envelope, allowed only for stream-state content.
        val terminal = envelope.flags and 0x20 != 0
        require(!terminal || content.type == EndToEndContentType.STREAM_STATE) {
            "Only stream state can be terminal"
        }
        // Packet flags, the terminal bit (0x20) and the stream-state bit (16) must match the content.
        val expectedFlags = meshPacketFlags(content.flags) or
            (envelope.flags and 0x20) or
            (if (content.type == EndToEndContentType.STREAM_STATE)
                16 else 0)
        // Example: terminal stream-state content needs meshPacketFlags(content.flags), plus 0x20,
        // plus 16; an envelope missing the 16 bit, or carrying an extra bit, is rejected.
        require(envelope.flags == expectedFlags) { "Mesh flags do not match endpoint metadata" }
        return envelope
    }

    // Waits for the writer thread to empty one receiver's queue, then flushes its writer; it
    // throws if the queue still holds data after TERMINAL_FLUSH_TIMEOUT_NS.
    private fun flushTerminalEnvelope(
        child: SecureBluetoothSession,
        relay: MeshRelayCore,
        childNodeId: NodeId,
    ) {
        val deadline = System.nanoTime() + TERMINAL_FLUSH_TIMEOUT_NS
        // Checks every 5 ms, so up to about 200 checks in the one-second window.
        while (relay.queueDepth(childNodeId) > 0 && System.nanoTime() < deadline) {
            Thread.sleep(5)
        }
        require(relay.queueDepth(childNodeId) == 0) { "Terminal relay queue did not drain" }
        child.writer.flush()
    }

    // Single-receiver writer: it drains the child's queue in the relay core to the receiver,
    // flushing after each envelope.
    private fun startChildWriter(child: SecureBluetoothSession, relay: MeshRelayCore) {
        writerThread = thread(name = "BluetoothRelayChildWriter") {
            try {
                while (running.get()) {
                    val envelope = relay.take(child.peerNodeId) ?: break
                    child.writer.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))
                    child.writer.flush()
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                // With one receiver any write failure stops the whole relay through failLink.
                failLink("Relay child link stopped: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Single-receiver control reader: it accepts heartbeats, key-frame requests and the end
    // acknowledgement, and stops after the acknowledgement.
    private fun startChildControlReader(
        child: SecureBluetoothSession,
        childControls: ArrayBlockingQueue<ByteArray>,
        lastChildHeartbeatNs: AtomicLong,
    ) {
        childControlThread = thread(name = "BluetoothRelayChildControl") {
            try {
                while (running.get()) {
                    val record = child.reader.readSkippingBwf1()
                    when (record.type) {
                        SecureRecordType.LINK_HEARTBEAT ->
                            SecureLinkControlProtocol.requireHeartbeat(record)
                        SecureRecordType.END_TO_END_CONTENT -> {
                            val content = EndToEndContentProtocol.inspect(record.payload).type
                            require(content == EndToEndContentType.KEY_FRAME_REQUEST ||
                                content == EndToEndContentType.STREAM_END_ACK) {
                                "Unexpected end-to-end child control"
                            }
                            // Queue of one: a pending control is dropped for the newest, e.g. a
                            // waiting key-frame request is replaced by a STREAM_END_ACK that
                            // arrives before it is sent.
                            if (!childControls.offer(record.payload)) {
                                childControls.poll()
                                childControls.offer(record.payload)
                            }
                            if (content == EndToEndContentType.STREAM_END_ACK) break
                        }
                        else -> error("Unexpected child control record ${record.type}")
                    }
                    // Every accepted record renews the timestamp that the upstream writer checks.
                    lastChildHeartbeatNs.set(System.nanoTime())
                }
            } catch (error: Exception) {
                failLink("Relay child control stopped: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Single-receiver upstream thread: it forwards the child's controls to the source, writes
    // heartbeats, and fails the relay if the child is silent for LINK_HEARTBEAT_TIMEOUT_NS.
    private fun startUpstreamControlWriter(
        source: SecureBluetoothSession,
        childControls: ArrayBlockingQueue<ByteArray>,
        lastChildHeartbeatNs: AtomicLong,
        terminalAckForwarded: CountDownLatch,
        transport: BluetoothTransportOption,
    ) {
        upstreamControlThread = thread(name = "BluetoothRelayUpstreamControl") {
            try {
                while (running.get()) {
                    // The wait of up to 2 s paces the heartbeats when the receiver sends no
                    // control.
                    val payload = childControls.poll(LINK_HEARTBEAT_INTERVAL_MS,
                        TimeUnit.MILLISECONDS)
                    if (payload != null) {
                        source.writer.write(SecureRecordType.END_TO_END_CONTENT, payload)
                        if (EndToEndContentProtocol.inspect(payload).type
                            == EndToEndContentType.STREAM_END_ACK) {
                            // Released only after the acknowledgement was written, so
                            // relayStream's terminal wait covers its forwarding.
                            terminalAckForwarded.countDown()
                        }
                    }
                    val heartbeatDue = usesPeriodicReceiverHeartbeat(transport)
                    if (heartbeatDue) {
                        SecureLinkControlProtocol.writeHeartbeat(source.writer)
                    }
                    if (payload != null || heartbeatDue) source.writer.flush()
                    // The check runs only on transports with periodic heartbeats; e.g. last heard
                    // at t, the relay fails at the first pass at or after t + 8 s.
                    if (heartbeatDue && System.nanoTime() - lastChildHeartbeatNs.get() >=
                        LINK_HEARTBEAT_TIMEOUT_NS) {
                        throw IllegalStateException("Immediate child heartbeat timed out")
                    }
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                failLink("Relay upstream control stopped: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    // Stops the relay from a helper thread: getAndSet lets only the first failure report, and
    // closing the links makes the worker's blocked reads fail so its finally block runs the full
    // cleanup.
    private fun failLink(message: String) {
        if (!running.getAndSet(false)) return
        onStatus(message)
        closeLinks()
    }

    override fun close() {
        // Acts only while running; after failLink or a normal end, the worker's own finally block
        // has done or will do the cleanup.
        if (!running.getAndSet(false)) return
        closeResources()
        // The interrupt wakes a worker that is waiting on a latch, a queue poll or a sleep rather
        // than on a link.
        workerThread?.interrupt()
    }

    // Closes links first so blocked I/O fails, then sessions, control servers, advertisers and
    // GATT objects, and interrupts the helper threads last; every field is nulled and every list
    // cleared.
    private fun closeResources() {
        closeLinks()
        // Each session is closed inside runCatching, so one failing close does not stop the rest.
        downstreamSessions.forEach { runCatching { it.close() } }
        downstreamSessions.clear()
        upstreamSession?.close()
        upstreamSession = null
        downstreamSession?.close()
        downstreamSession = null
        upstreamControlServer?.close()
        upstreamControlServer = null
        downstreamControlConnection?.close()
        downstreamControlConnection = null
        downstreamGattConnections.forEach { runCatching { it.close() } }
        downstreamGattConnections.clear()
        upstreamDiscoveryAdvertiser?.close()
        upstreamDiscoveryAdvertiser = null
        upstreamGattConnection?.close()
        upstreamGattConnection = null
        downstreamGattConnection?.close()
        downstreamGattConnection = null
        upstreamGattServer?.close()
        upstreamGattServer = null
        writerThread?.interrupt()
        writerThread = null
        childControlThread?.interrupt()
        childControlThread = null
        upstreamControlThread?.interrupt()
        upstreamControlThread = null
        groupWriterThreads.forEach(Thread::interrupt)
        groupWriterThreads.clear()
        groupControlThreads.forEach(Thread::interrupt)
        groupControlThreads.clear()
    }

    // Closes only the transport links; sessions, servers and threads are left to closeResources.
    private fun closeLinks() {
        runCatching { upstreamSocket?.close() }
        upstreamSocket = null
        runCatching { downstreamSocket?.close() }
        downstreamSocket = null
        downstreamSockets.forEach { runCatching { it.close() } }
        downstreamSockets.clear()
        runCatching { upstreamServerSocket?.close() }
        upstreamServerSocket = null
        // The GATT links are closed but their fields stay set until closeResources closes and
        // clears them.
        upstreamGattConnection?.close()
        downstreamGattConnection?.close()
    }

    private companion object {
        /**
         * 32 768-byte buffers on every handshake stream.
         */
        const val BUFFER_BYTES = 32_768
        /**
         * Wait for the GATT source, and 30 000 ms budget for a classic receiver connection.
         */
        const val CONNECTION_TIMEOUT_SECONDS = 30L
        /**
         * Printed as the queue bound in the status lines.
         */
        const val RELAY_QUEUE_CAPACITY = 40
        const val TERMINAL_ACK_TIMEOUT_MS = 2_000L
        /**
         * One second in nanoseconds, the most flushTerminalEnvelope waits for a queue to drain.
         */
        const val TERMINAL_FLUSH_TIMEOUT_NS = 1_000_000_000L
        /**
         * Number of envelopes between status lines.
         */
        const val STATUS_INTERVAL_PACKETS = 75L
        /**
         * Longest wait of the upstream control threads, so heartbeats go out about every 2 s when
         * idle.
         */
        const val LINK_HEARTBEAT_INTERVAL_MS = 2_000L
        /**
         * Eight seconds, four heartbeat intervals, of receiver silence before it is dropped or the
         * relay fails.
         */
        const val LINK_HEARTBEAT_TIMEOUT_NS = 8_000_000_000L
    }
}
