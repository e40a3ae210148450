/*
 * Converts stream headers, media packets, video fragments, lifecycle states and receiver controls
 * into sealed end-to-end content records, and converts them back. On the write path, plaintext is
 * encoded with StreamProtocol, sealed by an EndToEndContentSealer under a content type and flags,
 * and written to a RecordSink as END_TO_END_CONTENT. On the read path, one record is taken from a
 * HopRecordSource, opened, checked for the expected content type and then decoded. Decoders reject
 * trailing bytes, and they reject media packets whose embedded flags differ from the sealed flags.
 * readStreamContent and readSourceControl also handle link-level records such as route control,
 * heartbeats and route-control acks.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * End-to-end stream codec and source/receiver socket adapters.
 *
 * Every media byte uses one of the protocol types in [EndToEndContentType].
 */
object EndToEndStreamProtocol {

    /**
     * Writes the header into an in-memory buffer and returns its bytes; the IOException comes from
     * the stream-based StreamProtocol.writeHeader signature.
     */
    @Throws(IOException::class)
    fun encodeHeader(
        codecId: Int,
        settings: VideoSettings,
        rotationDegrees: Int,
        includeAudio: Boolean
    ): ByteArray = ByteArrayOutputStream().also { output ->
        StreamProtocol.writeHeader(
            output,
            codecId,
            settings,
            rotationDegrees,
            includeAudio
        )
    }.toByteArray()

    /**
     * allowAudioOnly is passed straight to StreamProtocol.readHeader. A payload that holds a valid
     * header plus extra bytes fails the available() check with IllegalArgumentException instead of
     * having the extra bytes ignored.
     */
    fun decodeHeader(
        payload: ByteArray,
        allowAudioOnly: Boolean = false
    ): StreamProtocol.Header {
        val input = ByteArrayInputStream(payload)
        val header = StreamProtocol.readHeader(input, allowAudioOnly)
        require(input.available() == 0) {
            "Trailing end-to-end stream header data"
        }
        return header
    }

    /**
     * The size argument is only the buffer's starting capacity; the result is exactly what
     * writePacket produced.
     */
    fun encodePacket(flags: Int, presentationTimeUs: Long, payload: ByteArray): ByteArray =
        // 13 bytes of packet metadata precede the payload
        ByteArrayOutputStream(payload.size + 13).also { output ->
            StreamProtocol.writePacket(output, flags, presentationTimeUs, payload)
        }.toByteArray()

    /**
     * Only MEDIA_PACKET content is accepted, so a single VIDEO_FRAGMENT must be rejoined and
     * passed through decodeReassembledPacket. The flags check compares the flags inside the packet
     * plaintext with the flags sealed beside it, so packet flags of 1 with sealed flags of 0 fail.
     */
    fun decodePacket(content: EndToEndContentRecord): StreamProtocol.Packet {
        require(content.type == EndToEndContentType.MEDIA_PACKET) {
            "Expected a media packet"
        }
        val input = ByteArrayInputStream(content.payload)
        val packet = StreamProtocol.readPacket(input)
        require(input.available() == 0) { "Trailing end-to-end media packet data" }
        require(packet.flags == content.flags) {
            "End-to-end packet flags do not match authenticated metadata"
        }
        return packet
    }

    /**
     * Headers are always sealed with flags 0. The return value is whatever RecordSink.write
     * reports for the one record written.
     */
    @Throws(IOException::class)
    fun writeHeader(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer,
        codecId: Int,
        settings: VideoSettings,
        rotationDegrees: Int,
        includeAudio: Boolean
    ): Int {
        val plaintext = encodeHeader(
            codecId,
            settings,
            rotationDegrees,
            includeAudio
        )
        return writeContent(
            linkWriter,
            contentSealer.seal(EndToEndContentType.STREAM_HEADER, 0, plaintext)
        )
    }

    /**
     * Consumes exactly one record and calls decodeHeader with allowAudioOnly left false. A
     * route-control record, heartbeat or non-header content fails a require here.
     */
    fun readHeader(
        linkReader: HopRecordSource,
        contentOpener: EndToEndContentOpener
    ): StreamProtocol.Header {
        val content = readContent(linkReader, contentOpener, EndToEndContentType.STREAM_HEADER)
        return decodeHeader(content.payload)
    }

    /**
     * The same flags go into both the encoded plaintext and the sealed metadata; decodePacket
     * later requires the two to match.
     */
    fun writePacket(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer,
        flags: Int,
        presentationTimeUs: Long,
        payload: ByteArray
    ): Int {
        val plaintext = encodePacket(flags, presentationTimeUs, payload)
        return writeContent(
            linkWriter,
            contentSealer.seal(EndToEndContentType.MEDIA_PACKET, flags, plaintext)
        )
    }

    /** Seals one fragment of an already encoded media packet. */
    fun writeVideoFragment(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer,
        flags: Int,
        fragment: ByteArray
    ): Int = writeContent(
        linkWriter,
        contentSealer.seal(EndToEndContentType.VIDEO_FRAGMENT, flags, fragment)
    )

    /** Decodes one packet after its authenticated fragments have been rejoined. */
    fun decodeReassembledPacket(flags: Int, plaintext: ByteArray): StreamProtocol.Packet =
        decodePacket(
            EndToEndContentRecord(
                type = EndToEndContentType.MEDIA_PACKET,
                flags = flags,
                payload = plaintext
            )
        )

    /**
     * Unlike readStreamContent, a ROUTE_CONTROL record here fails the link-type require rather
     * than raising StreamRouteWithdrawnException.
     */
    fun readPacket(
        linkReader: HopRecordSource,
        contentOpener: EndToEndContentOpener
    ): StreamProtocol.Packet {
        val content = readContent(linkReader, contentOpener, EndToEndContentType.MEDIA_PACKET)
        return decodePacket(content)
    }

    /**
     * State records are sealed with flags 0, and their payload is whatever
     * StreamLifecycleState.encode produces.
     */
    fun writeState(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer,
        state: StreamLifecycleState
    ): Int = writeContent(
        linkWriter,
        contentSealer.seal(EndToEndContentType.STREAM_STATE, 0, state.encode())
    )

    /**
     * Reads one receiver-forwarded stream record.  Private call signals are
     * rejected here and never admitted into broadcast playback state.
     */
    @Throws(StreamRouteWithdrawnException::class)
    fun readStreamContent(
        linkReader: HopRecordSource,
        contentOpener: EndToEndContentOpener
    ): ReceivedStreamContent {
        // Exactly one link record is consumed per call, whichever branch is taken.
        val record = linkReader.read()
        // A route withdrawal is reported by exception so callers can tell it apart from the
        // IllegalArgumentException and IllegalStateException raised for bad content.
        if (record.type == SecureRecordType.ROUTE_CONTROL) {
            throw StreamRouteWithdrawnException(StreamRouteControlProtocol.decode(record.payload))
        }
        require(record.type == SecureRecordType.END_TO_END_CONTENT) {
            "Expected end-to-end content"
        }
        val content = contentOpener.open(record.payload)
        // The MEDIA_PACKET branch repeats the checks in decodePacket: no trailing bytes, and
        // embedded flags equal to the sealed flags.
        return when (content.type) {
            EndToEndContentType.MEDIA_PACKET -> {
                val input = ByteArrayInputStream(content.payload)
                val packet = StreamProtocol.readPacket(input)
                require(input.available() == 0) { "Trailing end-to-end media packet data" }
                require(packet.flags == content.flags) {
                    "End-to-end packet flags do not match authenticated metadata"
                }
                ReceivedStreamContent.Media(packet)
            }
            EndToEndContentType.STREAM_STATE ->
                ReceivedStreamContent.State(StreamLifecycleState.decode(content.payload))
            // Private-call signals, like any other unexpected type, end in IllegalStateException
            // after being opened.
            EndToEndContentType.PRIVATE_CALL_SIGNAL ->
                error("Private-call signals are not broadcast stream content")
            else -> error("Unexpected end-to-end stream content ${content.type}")
        }
    }

    /**
     * The payload is empty, which readSourceControl requires for this type.
     */
    fun writeKeyFrameRequest(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer
    ): Int = writeContent(
        linkWriter,
        contentSealer.seal(EndToEndContentType.KEY_FRAME_REQUEST, 0, ByteArray(0))
    )

    /** Sends the receiver's stream-end acknowledgement toward the source. */
    fun writeStreamEndAck(
        linkWriter: RecordSink,
        contentSealer: EndToEndContentSealer
    ): Int = writeContent(
        linkWriter,
        contentSealer.seal(EndToEndContentType.STREAM_END_ACK, 0, ByteArray(0))
    )

    /**
     * Reads a source-local control message.  Heartbeats pass any link capacity
     * report to [onCapacityReport] and are returned as a heartbeat message.
     */
    fun readSourceControl(
        linkReader: HopRecordSource,
        contentOpener: EndToEndContentOpener,
        onCapacityReport: (LinkCapacityReport) -> Unit = {}
    ): SourceControlMessage {
        // Records arrive on the source side from the receiver direction, and each call handles
        // exactly one of them.
        val record = linkReader.read()
        return when (record.type) {
            SecureRecordType.END_TO_END_CONTENT -> {
                val content = contentOpener.open(record.payload)
                // Only the two receiver control types are valid here, so media or header content
                // arriving at the source fails.
                require(
                    content.type == EndToEndContentType.KEY_FRAME_REQUEST ||
                        content.type == EndToEndContentType.STREAM_END_ACK
                ) {
                    "Expected an end-to-end receiver control"
                }
                // Any byte in a control payload makes the message invalid, matching the empty
                // arrays written by writeKeyFrameRequest and writeStreamEndAck.
                require(content.payload.isEmpty()) { "Invalid receiver control" }
                if (content.type == EndToEndContentType.KEY_FRAME_REQUEST) {
                    SourceControlMessage.KEY_FRAME_REQUEST
                } else {
                    SourceControlMessage.STREAM_END_ACK
                }
            }
            SecureRecordType.LINK_HEARTBEAT -> {
                // requireHeartbeat yields a nullable report, and onCapacityReport runs only when a
                // report is present; the message is LINK_HEARTBEAT either way.
                SecureLinkControlProtocol.requireHeartbeat(record)?.let(onCapacityReport)
                SourceControlMessage.LINK_HEARTBEAT
            }
            SecureRecordType.ROUTE_CONTROL_ACK -> {
                // The decoded value is discarded, so an ack whose payload the decoder rejects
                // fails here, while a decodable one yields ROUTE_WITHDRAWAL_ACK.
                StreamRouteControlProtocol.decode(record.payload)
                SourceControlMessage.ROUTE_WITHDRAWAL_ACK
            }
            else -> error("Unexpected source control record ${record.type}")
        }
    }

    /**
     * Every sealed item shares the END_TO_END_CONTENT link type; its real type travels inside the
     * sealed bytes.
     */
    private fun writeContent(writer: RecordSink, encoded: ByteArray): Int =
        writer.write(SecureRecordType.END_TO_END_CONTENT, encoded)

    /**
     * The link type is checked before opening, so non-content records never reach the opener. The
     * content type is checked after opening because it is only known from the opened record.
     */
    private fun readContent(
        reader: HopRecordSource,
        opener: EndToEndContentOpener,
        expectedType: EndToEndContentType
    ): EndToEndContentRecord {
        val record = reader.read()
        require(record.type == SecureRecordType.END_TO_END_CONTENT) {
            "Expected end-to-end content"
        }
        val content = opener.open(record.payload)
        require(content.type == expectedType) {
            "Expected end-to-end $expectedType content"
        }
        return content
    }
}
