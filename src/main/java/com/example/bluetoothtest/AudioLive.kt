package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.UUID

/**
 * Audio live wire rules shared by the source, the listener and the relays: the Opus presets,
 * the fixed `BTL1` stream header and the exact bytes that the identity and stream keys sign.
 */
object AudioLive {
    /** Stream id a direct (non-mesh) stream is bound to, since it carries none on the wire. */
    val ZERO_STREAM_ID: UUID = UUID(0L, 0L)

    // Preset id to Opus kb/s: 1 low, 2 voice, 3 music (the broadcast screen's three choices).
    private val PRESET_KBPS = linkedMapOf(1 to 16, 2 to 32, 3 to 64)

    // Each signed message starts with its own label, so a certificate can never be replayed as a
    // record signature or the other way round.
    private val CERT_LABEL = "BTL1 stream key\u0000".toByteArray(Charsets.US_ASCII)
    private val RECORD_LABEL = "BTL1 record\u0000".toByteArray(Charsets.US_ASCII)

    /** Whether [preset] names one of the presets. */
    fun isValidPreset(preset: Int): Boolean = preset in PRESET_KBPS

    /** Opus bit rate of [preset] in kb/s. */
    fun presetKbps(preset: Int): Int =
        requireNotNull(PRESET_KBPS[preset]) { "Invalid audio live preset $preset" }

    /** The preset whose rate is exactly [kbps], or null when none is. */
    fun presetForKbps(kbps: Int): Int? = PRESET_KBPS.entries.firstOrNull { it.value == kbps }?.key

    /**
     * The eleven fixed bytes of a `BTL1` header: magic, Opus codec id, two-byte sample rate,
     * channels, frame duration in ms, preset and a reserved zero, as StreamProtocol reads them.
     */
    fun fixedHeader(preset: Int): ByteArray {
        require(isValidPreset(preset)) { "Invalid audio live preset $preset" }
        val bytes = ByteArrayOutputStream(11)
        DataOutputStream(bytes).apply {
            write("BTL1".toByteArray(Charsets.US_ASCII))
            // Opus (codec id 1), 48 kHz, mono, 20 ms frames: StreamProtocol accepts only these.
            writeByte(1)
            writeShort(48_000)
            writeByte(1)
            writeByte(20)
            writeByte(preset)
            writeByte(0)
        }
        return bytes.toByteArray()
    }

    /** What the identity signs to certify the per-stream key [ephemeralSpki] for one stream. */
    fun certMessage(streamId: UUID, preset: Int, ephemeralSpki: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            write(CERT_LABEL)
            writeUuid(streamId)
            writeByte(preset)
            writeShort(ephemeralSpki.size)
            write(ephemeralSpki)
        }
        return bytes.toByteArray()
    }

    /** What the stream key signs for one record: stream, flags, timestamp, sequence and body. */
    fun recordMessage(
        streamId: UUID,
        flags: Int,
        presentationTimeUs: Long,
        sequence: Long,
        body: ByteArray,
    ): ByteArray {
        val bytes = ByteArrayOutputStream(RECORD_LABEL.size + 37 + body.size)
        DataOutputStream(bytes).apply {
            write(RECORD_LABEL)
            writeUuid(streamId)
            writeByte(flags)
            writeLong(presentationTimeUs)
            writeLong(sequence)
            writeInt(body.size)
            write(body)
        }
        return bytes.toByteArray()
    }

    private fun DataOutputStream.writeUuid(id: UUID) {
        writeLong(id.mostSignificantBits)
        writeLong(id.leastSignificantBits)
    }
}
