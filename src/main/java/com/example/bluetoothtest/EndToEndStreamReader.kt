package com.example.bluetoothtest

import java.util.ArrayDeque
import java.util.UUID

internal class EndToEndStreamReader(
    private val linkReader: HopRecordSource,
    private val contentOpener: EndToEndContentOpener,
    private val expectedSourceNodeId: NodeId,
    private val onMeshEnvelope: (MeshEnvelope) -> Unit = {},
) {
    private enum class WireMode {
        DIRECT,
        MESH,
    }

    private var wireMode: WireMode? = null
    private var streamId: UUID? = null
    private var lastMeshSequence = -1L
    private val duplicates = DuplicateWindow()
    @Volatile
    var lastMeshTtl: Int? = null
        private set

    // A media record flagged as an audio pair is split; the packets after the first are returned
    // by the following reads.
    private val pendingMedia = ArrayDeque<StreamProtocol.Packet>()

    // Set when the header announces an audio-only stream.
    private var audioGuard: AudioLiveStreamGuard? = null
    // While forwarding is held, the last authenticated envelope is kept until the record it
    // carried has been verified.
    private var heldEnvelope: MeshEnvelope? = null
    private var holdForwarding = false

    // Counts the payload bytes of received media packets.
    internal val delivery = LinkDeliveryCounter()
    // Injectable for a fast, deterministic test; production uses the monotonic clock.
    internal var audioClockMs: () -> Long = { System.nanoTime() / 1_000_000 }

    fun readHeader(allowAudioOnly: Boolean = false): StreamProtocol.Header {
        // Bound the header record while an audio-only stream is still possible.
        if (allowAudioOnly) linkReader.maxCiphertextBytes = 4096
        // Set before the first read so that, in a mesh stream, the header's envelope is held
        // rather than forwarded while the header is still unchecked.
        holdForwarding = allowAudioOnly
        val content = readContent()
        require(content.type == EndToEndContentType.STREAM_HEADER) {
            "Expected an end-to-end stream header"
        }
        val header = EndToEndStreamProtocol.decodeHeader(content.payload, allowAudioOnly)
        audioGuard = if (header.isAudioOnly) {
            // A direct stream has no stream ID, so the verifier is bound to ZERO_STREAM_ID; the
            // writer binds its signer the same way.
            AudioLiveStreamGuard(AudioLiveVerifier.fromHeader(
                header, streamId ?: AudioLive.ZERO_STREAM_ID, expectedSourceNodeId), audioClockMs).also {
                // The label is only a short prefix of the stream ID.
                val tag = (streamId ?: AudioLive.ZERO_STREAM_ID).toString().take(8)
                it.label = tag
            }.also { linkReader.maxCiphertextBytes = 28672 }
        } else {
            // A mixed stream is not bound by the audio-only cap.
            if (allowAudioOnly) linkReader.maxCiphertextBytes = Int.MAX_VALUE
            null
        }
        // Forwarding stays held for the whole of an audio-only stream, since each record must pass
        // the guard first.
        holdForwarding = audioGuard != null
        // The header has been authenticated, so its envelope can be forwarded.
        forwardHeldEnvelope()
        return header
    }

    fun readStreamContent(): ReceivedStreamContent {
        // Pending halves report zero consumed records because the first half already counted the
        // whole pair.
        pendingMedia.pollFirst()?.let { return ReceivedStreamContent.Media(it, 0) }
        val content = readContent()
        return when (content.type) {
            EndToEndContentType.MEDIA_PACKET -> {
                // The sealed size is bounded before the packet is opened.
                audioGuard?.checkSealedSize(content.payload.size)
                val packet = EndToEndStreamProtocol.decodePacket(content)
                val subject = audioGuard?.open(packet) ?: packet
                // The record passed verification, so a held envelope can be released.
                forwardHeldEnvelope()
                // Counts the payload of the packet as decoded, before the guard opens it.
                delivery.add(packet.payload.size)
                if (subject.flags and 0x40 != 0) {
                    val audio = StreamProtocol.splitAudioPair(subject)
                    audio.drop(1).forEach(pendingMedia::addLast)
                    ReceivedStreamContent.Media(
                        audio[0], recordUnits = audio.size)
                } else ReceivedStreamContent.Media(subject)
            }
            EndToEndContentType.STREAM_STATE -> {
                // The guard sees every lifecycle record before it is decoded.
                audioGuard?.onLifecycleRecord()
                ReceivedStreamContent.State(StreamLifecycleState.decode(content.payload)).also {
                    // Runs only after decode succeeds, so a malformed state record keeps its
                    // envelope held.
                    forwardHeldEnvelope()
                }
            }
            EndToEndContentType.PRIVATE_CALL_SIGNAL ->
                error("Private-call signals are not broadcast stream content")
            else -> error("Unexpected end-to-end stream content ${content.type}")
        }
    }

    val meshStreamId: UUID? get() = streamId

    private fun forwardHeldEnvelope() {
        val held = heldEnvelope ?: return
        heldEnvelope = null
        onMeshEnvelope(held)
    }

    private fun readContent(): EndToEndContentRecord {
        val record = linkReader.read()
        val envelope = when (record.type) {
            SecureRecordType.END_TO_END_CONTENT -> {
                // The first record fixes the wire mode; a stream may not switch between direct and
                // mesh records.
                require(wireMode != WireMode.MESH) { "Mesh stream changed to direct records" }
                wireMode = WireMode.DIRECT
                null
            }
            SecureRecordType.MESH_ENVELOPE -> {
                require(wireMode != WireMode.DIRECT) { "Direct stream changed to mesh envelopes" }
                wireMode = WireMode.MESH
                MeshEnvelopeCodec.decode(record.payload).also { packet ->
                    require(packet.sourceNodeId == expectedSourceNodeId) {
                        "Mesh source identity does not match the endpoint handshake"
                    }
                    require(packet.ttl > 0) { "Mesh packet arrived with expired TTL" }
                    val currentStream = streamId
                    // The first mesh envelope fixes the stream ID, which readHeader then binds
                    // into the audio verifier.
                    if (currentStream == null) streamId = packet.streamId
                    else require(packet.streamId == currentStream) { "Mesh stream ID changed" }
                    // lastMeshSequence starts at -1, so a first sequence of 0 passes. Gaps are
                    // allowed, but repeats and reordering are rejected.
                    require(packet.sequence > lastMeshSequence) {
                        "Replayed or reordered mesh sequence ${packet.sequence}"
                    }
                    require(duplicates.markIfNew(packet)) { "Duplicate mesh packet" }
                    // Updated only after every check passes, so a rejected envelope does not
                    // advance the window.
                    lastMeshSequence = packet.sequence
                    // Volatile so that other threads see the TTL of the latest accepted envelope.
                    lastMeshTtl = packet.ttl
                }
            }
            // A route withdrawal ends reading by exception instead of returning content.
            SecureRecordType.ROUTE_CONTROL -> throw StreamRouteWithdrawnException(
                StreamRouteControlProtocol.decode(record.payload))
            else -> error("Expected end-to-end stream content, got ${record.type}")
        }
        // In mesh mode only the envelope's inner payload is opened, not the whole record.
        val content = contentOpener.open(envelope?.payload ?: record.payload)
        // Forward the authenticated envelope now, or hold it until its content is verified.
        envelope?.let {
            if (holdForwarding) heldEnvelope = it else onMeshEnvelope(it)
        }
        return content
    }
}
