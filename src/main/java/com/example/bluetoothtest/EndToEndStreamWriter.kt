/*
 * Turns stream headers, media packets and lifecycle states into sealed end-to-end records and
 * writes them to the hop link. Every write goes through writeSealed, which seals the plaintext and
 * either writes it directly or, when the stream has a mesh stream ID, wraps it in a mesh envelope
 * carrying the next sequence number and the initial TTL. Once the audio-only header is written,
 * media can only be sent as signed audio records.
 */
package com.example.bluetoothtest

import java.util.UUID

internal class EndToEndStreamWriter(
    private val linkWriter: HopRecordSink,
    private val contentSealer: EndToEndContentSealer,
    private val sourceNodeId: NodeId,
    useMeshEnvelope: Boolean,
    private val initialTtl: Int = DEFAULT_MESH_TTL,
    meshStreamId: UUID? = null,
) {
    init {
        // A TTL of 0 or 256 fails here at construction.
        require(initialTtl in 1..255)
        require(useMeshEnvelope || meshStreamId == null) {
            "A direct stream cannot set a mesh stream ID"
        }
    }

    /**
     * Starts at 0 and rises by one per mesh envelope, so envelopes carry 0, 1, 2 in write order;
     * direct writes never advance it.
     */
    private var nextMeshSequence = 0L
    // A mesh stream uses the given stream ID or a fresh one; a direct stream has none.
    private val streamId = if (useMeshEnvelope) meshStreamId ?: UUID.randomUUID() else null
    // Set once the audio-only header is written; from then on only signed records may be sent.
    @Volatile
    private var audioLive = false

    val meshStreamId: UUID? get() = streamId

    fun writeHeader(
        codecId: Int,
        settings: VideoSettings,
        rotationDegrees: Int,
        includeAudio: Boolean,
    ) = writeSealed(
        EndToEndContentType.STREAM_HEADER,
        0,
        EndToEndStreamProtocol.encodeHeader(codecId, settings, rotationDegrees, includeAudio),
    )

    fun writeAudioLiveHeader(signer: AudioLiveSigner) =
        signer.takeIf {
            // A direct stream compares against AudioLive.ZERO_STREAM_ID, so a signer bound to any
            // other ID ends in IllegalArgumentException.
            it.streamId == (streamId ?: AudioLive.ZERO_STREAM_ID)
        }?.let {
            // Set before the header is written, so writePacket is refused from here on.
            audioLive = true
            writeSealed(EndToEndContentType.STREAM_HEADER, 0, it.headerBytes)
        } ?: throw IllegalArgumentException("The audio signer is bound to another stream ID")

    fun writeAudioLiveRecord(record: AudioLiveSignedRecord): Int {
        require(audioLive) { "The audio-only header has not been written" }
        return writeSealed(EndToEndContentType.MEDIA_PACKET, record.flags,
            EndToEndStreamProtocol.encodePacket(
                record.flags, record.presentationTimeUs, record.payload))
    }

    fun writePacket(flags: Int, presentationTimeUs: Long, payload: ByteArray): Int {
        require(!audioLive) { "An audio-only stream sends only signed records" }
        return writeSealed(
            EndToEndContentType.MEDIA_PACKET,
            flags,
            EndToEndStreamProtocol.encodePacket(flags, presentationTimeUs, payload),
        )
    }

    fun writeState(state: StreamLifecycleState): Int =
        // An ended stream carries an extra mesh flag.
        writeSealed(
            EndToEndContentType.STREAM_STATE,
            0,
            state.encode(),
            additionalMeshFlags = if (state == StreamLifecycleState.ENDED) {
                32
            } else 0,
        )

    private fun writeSealed(
        type: EndToEndContentType,
        flags: Int,
        plaintext: ByteArray,
        additionalMeshFlags: Int = 0,
    ): Int {
        val sealed = contentSealer.seal(type, flags, plaintext)
        // A direct stream returns here, writing the sealed bytes with no envelope.
        val localStreamId = streamId ?: return linkWriter.write(SecureRecordType.END_TO_END_CONTENT, sealed)
        // For an ENDED state this ORs 32 from writeState and 16 for a state record onto
        // meshPacketFlags(0).
        val routingFlags = meshPacketFlags(flags) or additionalMeshFlags or
            if (type == EndToEndContentType.STREAM_STATE) {
                16
            } else 0
        val envelope = MeshEnvelope(
            streamId = localStreamId,
            sourceNodeId = sourceNodeId,
            sequence = nextMeshSequence++,
            ttl = initialTtl,
            flags = routingFlags,
            payload = sealed,
        )
        return linkWriter.write(SecureRecordType.MESH_ENVELOPE, MeshEnvelopeCodec.encode(envelope))
    }

    companion object {
        const val DEFAULT_MESH_TTL = 8
    }
}
