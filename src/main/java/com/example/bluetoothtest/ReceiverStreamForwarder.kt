package com.example.bluetoothtest

import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Forwards a stream this receiver is watching on to one child receiver. Received envelopes go
 * through the [core] (duplicate and loop checks, the child's keyframe-gated queue); a writer
 * thread drains the child's queue onto its link, paced by the child's [LinkPacer], and a control
 * reader follows the child's heartbeats and key-frame requests. The child's Wi-Fi hop is owned by
 * a [ChildHopOwner] that calls back here.
 */
internal class ReceiverStreamForwarder(
    val transport: BluetoothTransportOption,
    val core: ReceiverNodeForwardingCore,
    val header: StreamProtocol.Header,
    private val onStatus: (String) -> Unit,
    /** Asks this node's own parent for a key frame. */
    private val onUpstreamKeyFrameNeeded: () -> Unit,
    /** Makes this node findable again for a new child. */
    private val onPresenceNeeded: () -> Unit,
    /** Passes a child's end acknowledgement up the tree. */
    private val onChildEndAcknowledged: () -> Unit = {},
) : Closeable {
    /** One authenticated child link and its pacer. */
    class ChildConnection(
        val endpoint: SecureBluetoothSession,
        val pacer: LinkPacer,
        internal val closeLink: () -> Unit,
    ) {
        val nodeId: NodeId get() = endpoint.peerNodeId
        @Volatile var lastHeartbeatNs: Long = System.nanoTime()
            internal set
    }

    private val running = AtomicBoolean(true)

    /** The current child, or null while none is attached. */
    @Volatile
    var child: ChildConnection? = null
        private set

    /** The stream's video bit rate as announced, the child hop's target. */
    @Volatile
    var streamBitrateKbps: Int? = null

    /**
     * Attaches an authenticated child: the core replays the header, configuration and latest
     * state to it, then the writer and control reader start. A previous child is replaced.
     */
    fun attachChild(endpoint: SecureBluetoothSession, closeLink: () -> Unit): ChildConnection {
        child?.let(::removeChild)
        val seedKbps = LinkCapacity.measuredLinkKbps(transport) ?: LinkCapacity.priorKbps(transport).toInt()
        val link = ChildConnection(endpoint, LinkPacer(seedKbps), closeLink)
        val bootstrap = core.addChild(link.nodeId)
        child = link
        LinkPacerSeed.seed(link.pacer, transport, shortLabel(link.nodeId), CarrierKind.BLUETOOTH)
        thread(name = "ReceiverStreamForwarder-${link.nodeId.shortLabel()}") {
            var lost = false
            try {
                bootstrap.forEach { write(link, it) }
                link.endpoint.writer.flush()
                writeLoop(link)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                if (running.get() && child === link) {
                    onStatus("Forwarding to ${link.nodeId.shortLabel()} stopped: ${error.message ?: error.javaClass.simpleName}")
                    lost = true
                }
            } finally {
                removeChild(link)
                if (lost) restartPresence()
            }
        }
        thread(name = "ReceiverStreamForwarderControl-${link.nodeId.shortLabel()}") { readControls(link) }
        onStatus("Forwarding the stream to ${link.nodeId.shortLabel()}.")
        return link
    }

    /** One envelope from this node's parent; the child's queue takes it or the core says why not. */
    fun onReceived(envelope: MeshEnvelope): RelayResult {
        val result = core.receive(envelope)
        // A child queue that had to shed waits for a key frame; ask for one at once.
        if (result.shedChildOverrun) onChildKeyFrameNeeded()
        return result
    }

    /** The child needs a fresh key frame, which only this node's parent can give. */
    fun onChildKeyFrameNeeded() = onUpstreamKeyFrameNeeded()

    /** Drops [link] if it is still a child here; the exact link, not whichever is current. */
    fun removeChild(link: ChildConnection) {
        if (child === link) {
            child = null
            core.removeChild(link.nodeId)
        }
        runCatching { link.closeLink() }
    }

    /** Advertises this node again so a new child can find it. */
    fun restartPresence() {
        if (running.get()) onPresenceNeeded()
    }

    private fun writeLoop(link: ChildConnection) {
        val heartbeats = usesPeriodicReceiverHeartbeat(transport)
        var lastHeartbeatSentNs = System.nanoTime()
        while (running.get() && child === link) {
            val envelope = core.take(link.nodeId) ?: return
            val wait = awaitLinkCredit(
                link.pacer,
                audioExempt = { core.headIsAudio(link.nodeId) },
                running = { running.get() && child === link },
            )
            link.pacer.noteHeld(wait.sleptNs)
            val startNs = System.nanoTime()
            val bytes = write(link, envelope)
            link.endpoint.writer.flush()
            link.pacer.noteWriteBlocked(System.nanoTime() - startNs)
            link.pacer.onSent(bytes)
            val now = System.nanoTime()
            if (heartbeats && now - lastHeartbeatSentNs >= receiverHeartbeatIntervalMs(transport) * 1_000_000L) {
                SecureLinkControlProtocol.writeHeartbeat(link.endpoint.writer)
                link.endpoint.writer.flush()
                lastHeartbeatSentNs = now
            }
            if (heartbeats && now - link.lastHeartbeatNs >= receiverHeartbeatTimeoutNs(transport)) {
                error("Child heartbeat timed out")
            }
        }
    }

    private fun write(link: ChildConnection, envelope: MeshEnvelope): Int =
        link.endpoint.writer.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))

    private fun readControls(link: ChildConnection) {
        try {
            while (running.get() && child === link) {
                val record = link.endpoint.reader.readSkippingBwf1()
                link.lastHeartbeatNs = System.nanoTime()
                if (record.type != SecureRecordType.END_TO_END_CONTENT) continue
                when (EndToEndContentProtocol.inspect(record.payload).type) {
                    EndToEndContentType.KEY_FRAME_REQUEST -> {
                        // The child's queue restarts at the next key frame, which is asked for.
                        core.resyncChild(link.nodeId)
                        if (!header.isAudioOnly) onChildKeyFrameNeeded()
                    }
                    EndToEndContentType.STREAM_END_ACK -> {
                        onChildEndAcknowledged()
                        return
                    }
                    else -> Unit
                }
            }
        } catch (error: Exception) {
            if (running.get() && child === link) {
                Log.i("BluetoothVideo", "Forwarding child control ended: ${error.message}")
                removeChild(link)
                restartPresence()
            }
        }
    }

    override fun close() {
        if (!running.compareAndSet(true, false)) return
        child?.let(::removeChild)
    }
}
