package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.PrivateKey
import java.util.UUID
import java.nio.ByteBuffer

/**
 * Signs audio live records for one stream: certifies the per-stream key with
 * the identity, writes the stream header, and signs each record with a
 * monotonic sequence number.
 */
class AudioLiveSigner(
    identity: SigningIdentity,
    val streamId: UUID,
    val preset: Int,
    streamKey: KeyPair = generateEcKeyPair(),
) {
    private val privateKey: PrivateKey = streamKey.private

    private var nextSeq: Long = 0

    /** The serialized audio live header, including the [AudioLiveHeaderAuth]. */
    val headerBytes: ByteArray

    init {
        require(AudioLive.isValidPreset(preset)) { "Invalid audio live preset $preset" }
        val ePubSpki = streamKey.public.encoded
        // The identity signs the stream id, preset and stream public key, which binds this
        // per-stream key to the identity.
        val certSig = identity.sign(AudioLive.certMessage(streamId, preset, ePubSpki))
        val auth = AudioLiveHeaderAuth(ePubSpki, identity.publicKeyEncoded, certSig)
        headerBytes = ByteArrayOutputStream().also {
            StreamProtocol.writeAudioLiveHeader(it, preset, auth)
        }.toByteArray()
    }

    /**
     * Sign one record. Sequence increments BEFORE signing, starts at 0, and is
     * never reused within a stream: exhaustion fails the signing attempt.
     */
    @Synchronized
    fun sign(flags: Int, presentationTimeUs: Long, body: ByteArray): AudioLiveSignedRecord {
        // Post-increment means the first record uses 0, and the counter advances even when the
        // check below fails.
        val sequence = nextSeq++
        require(sequence <= 0xFFFF_FFFFL) { "Audio signing sequence exhausted" }
        val sig = EcdsaRaw.sign(
            privateKey,
            AudioLive.recordMessage(streamId, flags, presentationTimeUs, sequence, body),
        )
        // Adds 4 bytes of sequence and 64 of signature, so a 100-byte body gives 168 bytes.
        // Sequences above Int.MAX_VALUE keep their low 32 bits.
        val payload = ByteBuffer.allocate(4 + body.size + 64)
            .putInt(sequence.toInt())
            .put(body)
            .put(sig)
            .array()
        return AudioLiveSignedRecord(flags, presentationTimeUs, payload)
    }
}
