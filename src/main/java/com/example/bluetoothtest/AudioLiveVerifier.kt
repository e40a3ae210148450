/*
 * Decides whether audio-only stream records come from the expected source. fromHeader ties the
 * header's identity key to the expected NodeId, verifies that key's ECDSA certificate over the
 * stream id, preset and ephemeral key, and then binds a verifier to the ephemeral key. open checks
 * each record's trailing raw signature and requires strictly rising sequence numbers for records
 * other than configuration records. lastAudioSeq is the only mutable state, so one instance
 * follows one stream in arrival order.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.util.UUID

class AudioLiveVerifier private constructor(
    private val streamId: UUID,
    private val streamKey: PublicKey,
) {
    /** One verification product: the unsigned packet plus the audio sequence it bound. */
    class Opened(val packet: StreamProtocol.Packet, val seq: Long)

    companion object {
        /**
         * Admit an audio-only stream from its header: the identity key must
         * belong to [expectedSource] and must certify the ephemeral stream key.
         */
        @Throws(
            IOException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            SignatureException::class,
        )
        fun fromHeader(
            header: StreamProtocol.Header,
            streamId: UUID,
            expectedSource: NodeId,
        ): AudioLiveVerifier {
            // A header without the signer block fails before any other check.
            val auth = requireNotNull(header.audioLiveAuth) {
                "Audio-only header without a signer block"
            }
            require(header.isAudioOnly) { "Not an audio-only header" }
            // The identity key is matched to the source before any signature work is done.
            require(NodeId.fromPublicKey(auth.identitySpki) == expectedSource) {
                "Audio stream is certified by a key other than the expected source"
            }
            // decodeStreamKey turns a malformed key, or one whose group order is not 256 bits,
            // into IllegalArgumentException.
            val identity = decodeStreamKey(auth.identitySpki)
            val certificateValid = AudioLive.certMessage(
                streamId,
                header.audioLivePreset,
                auth.ephemeralSpki,
            ).let { verifyEcdsa(identity, it, auth.certificate) }
            require(certificateValid) { "Audio stream certificate does not verify" }
            return AudioLiveVerifier(streamId, decodeStreamKey(auth.ephemeralSpki))
        }

        private fun decodeStreamKey(spki: ByteArray): PublicKey {
            val key = try {
                decodeEcPublicKey(spki)
            } catch (error: GeneralSecurityException) {
                throw IllegalArgumentException("Invalid audio stream key", error)
            }
            require(key is ECPublicKey && key.params.order.bitLength() == 256) {
                "Audio stream keys must be P-256"
            }
            return key
        }
    }

    /** Highest audio sequence accepted so far; configuration records are exempt. */
    private var lastAudioSeq = -1L

    /**
     * Record layout: 4-byte sequence, body, 64-byte raw ECDSA signature over
     * the stream, flags, timestamp, sequence and body.
     */
    fun open(packet: StreamProtocol.Packet): Opened {
        val container = packet.payload
        require(container.size >= 4 + 64) {
            "Unsigned or truncated audio record"
        }
        // The value is big-endian and masked to unsigned, so bytes FF FF FF FF give 4294967295,
        // not -1.
        val seq = ByteBuffer.wrap(container, 0, 4).int.toLong() and 0xffffffffL
        // The body lies between the 4-byte sequence and the 64-byte signature; a 68-byte container
        // gives an empty body.
        val opus = container.copyOfRange(4, container.size - 64)
        val signature =
            container.copyOfRange(container.size - 64, container.size)
        val message =
            AudioLive.recordMessage(streamId, packet.flags, packet.presentationTimeUs, seq, opus)
        require(EcdsaRaw.verify(streamKey, message, signature)) {
            "Audio record signature does not verify"
        }
        // 0x01 marks a configuration record, which is not sequence-ordered.
        if ((packet.flags and 0x01) == 0) {
            // An equal sequence counts as a replay. The first record passes with any value from 0
            // up, because lastAudioSeq starts at -1.
            require(seq > lastAudioSeq) {
                "Replayed or reordered audio record $seq after $lastAudioSeq"
            }
            // This is advanced only after the signature verifies, so a record that fails cannot
            // move the floor.
            lastAudioSeq = seq
        }
        // The returned packet keeps flags and timestamp but drops the sequence and the signature.
        return Opened(StreamProtocol.Packet(packet.flags, packet.presentationTimeUs, opus), seq)
    }
}
