/*
 * Defines the binary stream format: one fixed header, then records that each carry a payload size,
 * a flags byte, a timestamp and the payload. Every writer has a matching reader that uses the same
 * field order and big-endian data streams. A video stream starts with a `BTV3` header; when the
 * caller allows it, a `BTL1` audio-live header is read instead. The caller reads the header once
 * and then reads records in a loop. Audio records can be packed into pair or batch payloads, and
 * debug video payloads can carry a SHA-256 prefix; both are undone on the receiving side.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object StreamProtocol {
    /**
     * Each codec ID is written as one header byte, and readHeader accepts an ID only when
     * VideoCodecSwitches.accepts returns true for it.
     */
    const val CODEC_VP9 = 2
    const val CODEC_AV1 = 3
    const val CODEC_H264 = 4
    const val CODEC_HEVC = 5

    /** This record carries the display rotation as a count of quarter turns. */
    const val FLAG_DISPLAY_ROTATION = 4

    /**
     * Flags are bit values combined with `or` into a record's single flags byte, and the eight
     * values from 1 to 128 fill exactly eight bits.
     */
    const val FLAG_CODEC_CONFIG = 1
    const val FLAG_KEY_FRAME = 2

    /** This record carries an encoded Opus access unit rather than video. */
    const val FLAG_AUDIO = 8

    /** SHA-256 digest of the encoded access unit attached by debug builds. */
    const val FLAG_DEBUG_INTEGRITY = 16

    const val FLAG_DISCONTINUITY = 32

    /** This record carries two or more consecutive ordinary Opus access units. */
    const val FLAG_AUDIO_PAIR = 64

    const val FLAG_DISCARDABLE = 128

    /**
     * Both magics are four bytes long, so splitAudioPair reads one four-byte prefix and compares
     * it against either.
     */
    private val AUDIO_PAIR_MAGIC = byteArrayOf('B'.code.toByte(), 'T'.code.toByte(), 'A'.code.toByte(), '1'.code.toByte())
    private val AUDIO_BATCH_MAGIC = byteArrayOf('B'.code.toByte(), 'T'.code.toByte(), 'A'.code.toByte(), '2'.code.toByte())
    /**
     * 12 is 4 magic bytes plus a 4-byte gap plus two 2-byte lengths; 5 is 4 magic bytes plus a
     * count byte; 6 is a 4-byte delta plus a 2-byte length.
     */
    private const val AUDIO_PAIR_HEADER_BYTES = 12
    private const val AUDIO_BATCH_HEADER_BYTES = 5
    private const val AUDIO_BATCH_ITEM_HEADER_BYTES = 6

    /**
     * This limit is below the unsigned-short maximum of 65535, so each access unit's length fits
     * its 2-byte field.
     */
    const val MAX_AUDIO_ACCESS_UNIT_BYTES = 16 * 1024
    const val MAX_AUDIO_BATCH_PACKETS = 20
    /**
     * readPacket checks this cap before it allocates a payload buffer.
     */
    const val MAX_PAYLOAD_BYTES = 4 * 1024 * 1024

    /** Size of a record's length, flags and timestamp fields. */
    const val PACKET_HEADER_BYTES = 13
    const val AUDIO_CODEC_NONE = 0
    const val AUDIO_CODEC_OPUS = 1
    /**
     * 48000 fits the header's 2-byte field because readUnsignedShort reads back values up to
     * 65535.
     */
    const val AUDIO_SAMPLE_RATE = 48_000
    const val AUDIO_CHANNEL_COUNT = 1
    const val AUDIO_PACKET_DURATION_MS = 20
    const val AUDIO_BIT_RATE = 32_000
    /**
     * This limit bounds both the pair gap and every batch delta, and it fits in an Int, so the
     * `toInt` calls that write it lose nothing.
     */
    const val MAX_AUDIO_PAIR_GAP_US = 1_000_000L
    private const val SHA_256_BYTES = 32
    data class Header(
        val width: Int,
        val height: Int,
        val fps: Int,
        val codecId: Int,
        val rotationDegrees: Int,
        val audioCodecId: Int,
        val audioSampleRate: Int,
        val audioChannelCount: Int,
        /** Source preset of a standalone `BTL1` header; zero for ordinary video streams. */
        val audioLivePreset: Int = 0,
        /** Authentication of a standalone audio-live header. */
        val audioLiveAuth: AudioLiveHeaderAuth? = null
    ) {
        /**
         * A quarter-turn rotation swaps the axes, so a 1920x1080 stream at 90 degrees displays as
         * 1080x1920.
         */
        val displayWidth: Int
            get() = if (rotationDegrees == 90 || rotationDegrees == 270) height else width
        val displayHeight: Int
            get() = if (rotationDegrees == 90 || rotationDegrees == 270) width else height
        val hasAudio: Boolean
            get() = audioCodecId != AUDIO_CODEC_NONE
        /** True for a standalone audio-live header. */
        val isAudioOnly: Boolean
            get() = audioLivePreset != 0
    }

    data class Packet(
        val flags: Int,
        val presentationTimeUs: Long,
        val payload: ByteArray
    ) {
        /**
         * Infix `and` binds tighter than `!=`, so this tests the masked bit.
         */
        val isAudio: Boolean
            get() = flags and FLAG_AUDIO != 0
    }

    /** Verification result for an optional debug-only integrity digest. */
    data class IntegrityResult(
        val packet: Packet,
        /** True only when a debug packet carried a digest that matched its access unit. */
        val verified: Boolean
    )

    /**
     * Writes 15 bytes: the magic, width (2), height (2), fps, codec, rotation in quarter turns,
     * audio codec, sample rate (2) and channel count. readHeader reads them back in this order.
     */
    @Throws(IOException::class)
    fun writeHeader(
        output: OutputStream,
        codecId: Int,
        settings: VideoSettings,
        rotationDegrees: Int = 0,
        includeAudio: Boolean = false
    ) {
        require(
            rotationDegrees == 0 || rotationDegrees == 90 ||
                rotationDegrees == 180 || rotationDegrees == 270
        ) { "Invalid video rotation $rotationDegrees" }
        val data = DataOutputStream(output)
        data.write(byteArrayOf('B'.code.toByte(), 'T'.code.toByte(), 'V'.code.toByte(), '3'.code.toByte()))
        data.writeShort(settings.resolution.width)
        data.writeShort(settings.resolution.height)
        data.writeByte(settings.fps)
        data.writeByte(codecId)
        /**
         * The require above guarantees an exact division, so for example 270 is written as 3.
         */
        data.writeByte(rotationDegrees / 90)
        /**
         * Without audio, all three audio fields are zero, which is the only other combination
         * readHeader accepts.
         */
        data.writeByte(if (includeAudio) AUDIO_CODEC_OPUS else AUDIO_CODEC_NONE)
        data.writeShort(if (includeAudio) AUDIO_SAMPLE_RATE else 0)
        data.writeByte(if (includeAudio) AUDIO_CHANNEL_COUNT else 0)
    }

    /**
     * A record is a 4-byte size, a flags byte, an 8-byte timestamp and then the payload. A
     * 1000-byte payload therefore takes 1013 bytes, and readPacket rejects sizes over
     * MAX_PAYLOAD_BYTES.
     */
    fun writePacket(
        output: OutputStream,
        flags: Int,
        presentationTimeUs: Long,
        payload: ByteArray
    ) {
        val data = DataOutputStream(output)
        data.writeInt(payload.size)
        data.writeByte(flags)
        data.writeLong(presentationTimeUs)
        data.write(payload)
    }

    /**
     * Adds an SHA-256 digest of the exact encoded access unit to a debug packet.
     *
     * The digest is prefixed to the payload and the debug-integrity flag is set.
     */
    fun attachDebugIntegrity(packet: Packet): Packet {
        // Audio is excluded here for the same reason verifyAndStripDebugIntegrity rejects digests
        // on audio records.
        require(!packet.isAudio) { "Debug video integrity cannot be attached to audio" }
        require(packet.flags and FLAG_DEBUG_INTEGRITY == 0) {
            "Debug integrity is already attached"
        }
        // The digest covers only the original payload, and the 32-byte prefix makes the new
        // payload 32 bytes longer.
        val digest = MessageDigest.getInstance("SHA-256").digest(packet.payload)
        return packet.copy(
            flags = packet.flags or FLAG_DEBUG_INTEGRITY,
            payload = digest + packet.payload
        )
    }

    /** Verifies, then removes, a debug digest. Packets without a digest pass through unchanged. */
    fun verifyAndStripDebugIntegrity(packet: Packet): IntegrityResult {
        // An untagged packet returns unchanged with verified false, so callers can tell it apart
        // from a packet that was checked.
        if (packet.flags and FLAG_DEBUG_INTEGRITY == 0) return IntegrityResult(packet, verified = false)
        require(!packet.isAudio) { "Debug video integrity was attached to audio" }
        require(packet.payload.size >= SHA_256_BYTES) { "Truncated debug video integrity digest" }

        // The first 32 bytes are the sender's digest, and the rest is the access unit that
        // attachDebugIntegrity hashed.
        val expected = packet.payload.copyOfRange(0, SHA_256_BYTES)
        val payload = packet.payload.copyOfRange(SHA_256_BYTES, packet.payload.size)
        val actual = MessageDigest.getInstance("SHA-256").digest(payload)
        // A mismatch throws IllegalArgumentException instead of returning an unverified result.
        require(MessageDigest.isEqual(expected, actual)) {
            "Encoded access unit changed between sender and receiver"
        }
        return IntegrityResult(
            packet = packet.copy(
                flags = packet.flags and FLAG_DEBUG_INTEGRITY.inv(),
                payload = payload
            ),
            verified = true
        )
    }

    /** Encodes a display rotation as a single quarter-turn count byte. */
    fun encodeDisplayRotation(rotationDegrees: Int): ByteArray {
        require(
            rotationDegrees == 0 || rotationDegrees == 90 ||
                rotationDegrees == 180 || rotationDegrees == 270
        ) { "Invalid video rotation $rotationDegrees" }
        return byteArrayOf((rotationDegrees / 90).toByte())
    }

    /**
     * Reverses encodeDisplayRotation, and it accepts only a packet that has the rotation flag and
     * a payload of exactly one byte.
     */
    fun decodeDisplayRotation(packet: Packet): Int {
        require(packet.flags and FLAG_DISPLAY_ROTATION != 0 && packet.payload.size == 1) {
            "Invalid display rotation packet"
        }
        // Masking with 0xff reads the byte as unsigned, so 0x80 and above become 128 to 255 and
        // fail the range check instead of wrapping. A stored 3 returns 270.
        val quarterTurns = packet.payload[0].toInt() and 0xff
        require(quarterTurns in 0..3) { "Invalid video rotation" }
        return quarterTurns * 90
    }

    /** Writes the fixed audio-live header followed by its authentication. */
    @Throws(IOException::class)
    fun writeAudioLiveHeader(
        output: OutputStream,
        preset: Int,
        auth: AudioLiveHeaderAuth
    ) {
        // The preset is checked before anything is written, so an invalid preset leaves the output
        // untouched.
        require(AudioLive.isValidPreset(preset)) { "Invalid audio live preset $preset" }
        output.write(AudioLive.fixedHeader(preset))
        auth.writeTo(output)
    }

    /**
     * All fields are read before any of them are validated, and a stream that ends early throws
     * from the data-stream reads.
     */
    fun readHeader(
        input: InputStream,
        allowAudioOnly: Boolean = false
    ): Header {
        val data = DataInputStream(input)
        // Decoding as US-ASCII means no byte sequence can match the expected magic unless its four
        // bytes are exactly those characters.
        val magic = String(readFully(data, 4), Charsets.US_ASCII)
        // Standalone audio-live headers are accepted only when the caller allows them.
        if (allowAudioOnly && magic == "BTL1") return readAudioLiveHeaderBody(data)
        // A `BTL1` header also ends up here when allowAudioOnly is false, and it is rejected.
        require(magic == "BTV3") { "Unsupported stream header $magic" }

        val width = data.readUnsignedShort()
        val height = data.readUnsignedShort()
        val fps = data.readUnsignedByte()
        val codecId = data.readUnsignedByte()
        val rotationQuarterTurns = data.readUnsignedByte()
        val audioCodecId = data.readUnsignedByte()
        val audioSampleRate = data.readUnsignedShort()
        val audioChannelCount = data.readUnsignedByte()
        // Zero dimensions or zero fps are rejected, as are dimensions above 4096 and frame rates
        // above 120.
        require(width in 1..4096 && height in 1..4096 && fps in 1..120) {
            "Invalid video format ${width}x$height at $fps FPS"
        }
        require(VideoCodecSwitches.accepts(codecId)) { "Unsupported codec ID $codecId" }
        require(rotationQuarterTurns in 0..3) { "Invalid video rotation" }
        // The audio fields must match one of two complete combinations: no audio with all zeros,
        // or mono Opus at 48 kHz.
        require(
            (audioCodecId == AUDIO_CODEC_NONE && audioSampleRate == 0 && audioChannelCount == 0) ||
                (audioCodecId == AUDIO_CODEC_OPUS && audioSampleRate == AUDIO_SAMPLE_RATE && audioChannelCount == AUDIO_CHANNEL_COUNT)
        ) { "Unsupported audio format $audioCodecId/$audioSampleRate/$audioChannelCount" }
        return Header(
            width = width,
            height = height,
            fps = fps,
            codecId = codecId,
            rotationDegrees = rotationQuarterTurns * 90,
            audioCodecId = audioCodecId,
            audioSampleRate = audioSampleRate,
            audioChannelCount = audioChannelCount
        )
    }

    /** Reads the body of a standalone `BTL1` audio-live header, followed by its authentication. */
    @Throws(IOException::class)
    private fun readAudioLiveHeaderBody(data: DataInputStream): Header {
        // After the `BTL1` magic come 7 bytes: codec, a 2-byte sample rate, channels, frame
        // duration, preset and a reserved byte. The authentication follows them.
        val audioCodecId = data.readUnsignedByte()
        val sampleRate = data.readUnsignedShort()
        val channels = data.readUnsignedByte()
        val frameDurationMs = data.readUnsignedByte()
        val preset = data.readUnsignedByte()
        val reserved = data.readUnsignedByte()
        // Only one format is accepted: mono Opus at 48 kHz with 20 ms frames.
        require(audioCodecId == AUDIO_CODEC_OPUS && sampleRate == AUDIO_SAMPLE_RATE &&
            channels == AUDIO_CHANNEL_COUNT && frameDurationMs == AUDIO_PACKET_DURATION_MS
        ) { "Unsupported audio live format $audioCodecId/$sampleRate/$channels/$frameDurationMs" }
        require(AudioLive.isValidPreset(preset)) { "Unsupported audio live preset $preset" }
        require(reserved == 0) { "Reserved audio live header byte is set" }
        // The authentication is read only after the body passes validation, so a bad body throws
        // before any authentication bytes are consumed.
        val auth = AudioLiveHeaderAuth.readFrom(data)
        // The video fields stay zero, and the preset stored here is the value isAudioOnly tests.
        return Header(
            width = 0,
            height = 0,
            fps = 0,
            codecId = 0,
            rotationDegrees = 0,
            audioCodecId = audioCodecId,
            audioSampleRate = sampleRate,
            audioChannelCount = channels,
            audioLivePreset = preset,
            audioLiveAuth = auth
        )
    }

    /**
     * Reads fields in the order writePacket writes them, and its range check also rejects the
     * negative sizes a signed readInt can return.
     */
    fun readPacket(input: InputStream): Packet {
        val data = DataInputStream(input)
        val payloadSize = data.readInt()
        require(payloadSize in 0..MAX_PAYLOAD_BYTES) { "Invalid payload size $payloadSize" }
        val flags = data.readUnsignedByte()
        val presentationTimeUs = data.readLong()
        return Packet(flags, presentationTimeUs, readFully(data, payloadSize))
    }

    /**
     * Packs two ordinary audio packets into one record. The second timestamp is stored as a
     * microsecond delta from the first.
     */
    fun pairAudioPackets(first: Packet, second: Packet): Packet {
        // Flags must equal FLAG_AUDIO exactly, so packets that carry any other bit, including
        // records that are already packed, are refused.
        require(first.flags == FLAG_AUDIO && second.flags == FLAG_AUDIO) {
            "Only ordinary Opus access units can be paired"
        }
        require(first.payload.size <= MAX_AUDIO_ACCESS_UNIT_BYTES &&
            second.payload.size <= MAX_AUDIO_ACCESS_UNIT_BYTES
        ) { "Opus access unit is too large to pair" }
        // For 20 ms frames stamped 1_000_000 and 1_020_000, the gap is 20_000. A second packet
        // stamped earlier than the first gives a negative gap, which is rejected.
        val gapUs = second.presentationTimeUs - first.presentationTimeUs
        require(gapUs in 0..MAX_AUDIO_PAIR_GAP_US) { "Invalid paired-audio timestamp gap $gapUs" }

        // The buffer is sized exactly: 12 header bytes plus both payloads.
        val bytes = ByteArrayOutputStream(
            AUDIO_PAIR_HEADER_BYTES + first.payload.size + second.payload.size
        )
        DataOutputStream(bytes).apply {
            write(AUDIO_PAIR_MAGIC)
            writeInt(gapUs.toInt())
            writeShort(first.payload.size)
            write(first.payload)
            writeShort(second.payload.size)
            write(second.payload)
        }
        // The packed record takes the first packet's timestamp, and splitAudioPair adds the gap
        // back to get the second.
        return Packet(FLAG_AUDIO or FLAG_AUDIO_PAIR, first.presentationTimeUs, bytes.toByteArray())
    }

    /**
     * Packs three to twenty ordinary Opus access units. Timestamps are stored as deltas from the
     * record's first access unit.
     */
    fun batchAudioPackets(packets: List<Packet>): Packet {
        // Two units use pairAudioPackets instead, and the upper bound keeps the count within its
        // single byte.
        require(packets.size in 3..MAX_AUDIO_BATCH_PACKETS) {
            "An audio batch must contain 3 to $MAX_AUDIO_BATCH_PACKETS access units"
        }
        require(packets.all { it.flags == FLAG_AUDIO }) {
            "Only ordinary Opus access units can be batched"
        }
        require(packets.all { it.payload.size <= MAX_AUDIO_ACCESS_UNIT_BYTES }) {
            "Opus access unit is too large to batch"
        }
        val baseTimestampUs = packets.first().presentationTimeUs
        // The first delta is always 0, and any unit stamped earlier than the first gives a
        // negative delta that fails the check below.
        val deltas = packets.map { it.presentationTimeUs - baseTimestampUs }
        require(deltas.all { it in 0..MAX_AUDIO_PAIR_GAP_US }) {
            "Invalid batched-audio timestamp gap"
        }
        // For three 80-byte units this is 3 × 86 = 258, so the buffer is sized at 263 with the
        // 5-byte header.
        val payloadBytes = packets.sumOf {
            AUDIO_BATCH_ITEM_HEADER_BYTES + it.payload.size
        }
        val bytes = ByteArrayOutputStream(
            AUDIO_BATCH_HEADER_BYTES + payloadBytes
        )
        DataOutputStream(bytes).apply {
            write(AUDIO_BATCH_MAGIC)
            writeByte(packets.size)
            packets.zip(deltas).forEach { (packet, deltaUs) ->
                writeInt(deltaUs.toInt())
                writeShort(packet.payload.size)
                write(packet.payload)
            }
        }
        // Batches carry the same flags as pairs, and only the payload's magic tells them apart.
        return Packet(
            FLAG_AUDIO or FLAG_AUDIO_PAIR,
            baseTimestampUs,
            bytes.toByteArray()
        )
    }

    /**
     * Restores the ordinary audio packets of a paired or batched record. Malformed or inconsistent
     * records are rejected.
     */
    fun splitAudioPair(packet: Packet): List<Packet> {
        // The flags must match exactly, so a pair or batch record that also carries another bit is
        // rejected.
        require(packet.flags == (FLAG_AUDIO or FLAG_AUDIO_PAIR)) { "Packet is not a paired-audio record" }
        val input = ByteArrayInputStream(packet.payload)
        val data = DataInputStream(input)
        val magic = readFully(data, AUDIO_PAIR_MAGIC.size)
        if (magic.contentEquals(AUDIO_BATCH_MAGIC)) {
            val count = data.readUnsignedByte()
            require(count in 3..MAX_AUDIO_BATCH_PACKETS) { "Invalid audio batch size $count" }
            val packets = ArrayList<Packet>(count)
            repeat(count) {
                // readInt is signed, so a corrupt high bit produces a negative delta that the
                // range check refuses.
                val deltaUs = data.readInt().toLong()
                require(deltaUs in 0..MAX_AUDIO_PAIR_GAP_US) {
                    "Invalid batched-audio timestamp gap $deltaUs"
                }
                packets.add(
                    Packet(
                        flags = FLAG_AUDIO,
                        presentationTimeUs = packet.presentationTimeUs + deltaUs,
                        payload = readAudioAccessUnit(data)
                    )
                )
            }
            // On a ByteArrayInputStream, available reports the bytes still unread, so a nonzero
            // value means data follows the declared units. A payload that is too short instead
            // throws from readFully.
            require(input.available() == 0) { "Trailing batched-audio data" }
            return packets
        }
        require(magic.contentEquals(AUDIO_PAIR_MAGIC)) { "Invalid paired-audio header" }

        // The pair layout is the magic, then a 4-byte gap, then two units that each carry a 2-byte
        // length.
        val gapUs = data.readInt().toLong()
        require(gapUs in 0..MAX_AUDIO_PAIR_GAP_US) {
            "Invalid paired-audio timestamp gap $gapUs"
        }
        val first = readAudioAccessUnit(data)
        val second = readAudioAccessUnit(data)
        require(input.available() == 0) { "Trailing paired-audio data" }

        // The first unit keeps the record's timestamp, and the second is offset by the stored gap.
        return listOf(
            Packet(FLAG_AUDIO, packet.presentationTimeUs, first),
            Packet(FLAG_AUDIO, packet.presentationTimeUs + gapUs, second)
        )
    }

    @Throws(IOException::class)
    private fun readAudioAccessUnit(data: DataInputStream): ByteArray {
        // The length is an unsigned short, and values above 16 KiB are rejected before any buffer
        // is allocated.
        val size = data.readUnsignedShort()
        require(size <= MAX_AUDIO_ACCESS_UNIT_BYTES) { "Invalid Opus access-unit size $size" }
        return readFully(data, size)
    }

    /**
     * Allocates the buffer and fills it completely; it throws EOFException if the stream ends
     * first, and a length of 0 returns an empty array.
     */
    @Throws(IOException::class)
    private fun readFully(data: DataInputStream, length: Int): ByteArray =
        ByteArray(length).also(data::readFully)
}
