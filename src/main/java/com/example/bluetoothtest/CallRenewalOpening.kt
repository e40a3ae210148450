package com.example.bluetoothtest

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * The renewal knock between offerer and answerer over plain streams, plus
 * validation of the opening bind carried in a content record.
 */
internal object CallRenewalOpening {
    /**
     * The answerer's check of the offerer's proof: the ticket must match and
     * the proof's MAC must equal the offer MAC over the answerer's challenge
     * and the proof's nonce.
     */
    fun proofValid(
        key: ByteArray,
        callId: UUID,
        ticket: Long,
        challenge: ByteArray,
        proof: CallRenewalFrames.Proof,
    ): Boolean {
        return proof.ticket == ticket &&
            CallRenewalCrypto.macEquals(
                proof.mac,
                CallRenewalCrypto.offerMac(key, callId, ticket, challenge, proof.nonce),
            )
    }

    /**
     * Offerer leg: challenge in, proof out, hard read for the confirm, then
     * the two keys. Null on a bad confirm; stream failures throw.
     */
    fun offerer(
        input: InputStream,
        output: OutputStream,
        key: ByteArray,
        callId: UUID,
        ticket: Long,
        nonce: ByteArray,
    ): Pair<ByteArray, ByteArray>? {
        // One reader serves both reads. readFully blocks until the whole frame arrives and throws
        // EOFException if the stream ends first, so a short frame is never parsed.
        val reader = DataInputStream(input)
        val challenge = CallRenewalFrames.parseChallenge(
            ByteArray(20).also(reader::readFully),
        )
        output.write(
            CallRenewalFrames.proof(
                ticket,
                nonce,
                CallRenewalCrypto.offerMac(key, callId, ticket, challenge, nonce),
            ),
        )
        // Flush before blocking on the confirm. Otherwise the proof can sit in a buffer while both
        // legs wait.
        output.flush()
        val confirm = CallRenewalFrames.parseConfirm(
            ByteArray(36).also(reader::readFully),
        )
        val want = CallRenewalCrypto.armedMac(key, callId, ticket, challenge, nonce)
        // A confirm that does not match returns null, and no keys are derived.
        if (!CallRenewalCrypto.macEquals(confirm, want)) return null
        // The answerer derives keys from the proof's nonce, which is this nonce, so both legs get
        // the same pair.
        return CallRenewalCrypto.hopKeys(key, callId, ticket, challenge, nonce)
    }

    /**
     * Answerer leg. The admit gate sees the proof's ticket and validity
     * before the confirm is written; a refused admit returns null and no
     * confirm is sent.
     */
    fun armed(
        input: InputStream,
        output: OutputStream,
        key: ByteArray,
        callId: UUID,
        ticket: Long,
        challenge: ByteArray,
        admit: (ticket: Long, proofValid: Boolean) -> Boolean,
    ): Pair<ByteArray, ByteArray>? {
        output.write(CallRenewalFrames.challenge(challenge))
        // Flush before waiting for the proof, or the offerer never sees the challenge.
        output.flush()
        val proof = CallRenewalFrames.parseProof(
            ByteArray(60).also { DataInputStream(input).readFully(it) },
        )
        // admit is called for valid and invalid proofs alike. Only its result decides whether the
        // confirm goes out.
        val ok = admit(proof.ticket, proofValid(key, callId, ticket, challenge, proof))
        if (!ok) return null
        output.write(
            CallRenewalFrames.confirm(
                CallRenewalCrypto.armedMac(key, callId, ticket, challenge, proof.nonce),
            ),
        )
        output.flush()
        return CallRenewalCrypto.hopKeys(key, callId, ticket, challenge, proof.nonce)
    }

    /**
     * The opening bind from a decoded content record, or null for anything
     * that is not exactly what the protocol may send: not a renew record, not
     * parseable as a bind, a negative sequence, or a bind whose next sequence
     * does not directly follow the record's. No keys flow from this; the
     * knock yields the two keys.
     */
    fun bindFrom(content: EndToEndContentRecord?): CallRenewalWire.Bind? {
        if (content?.type != EndToEndContentType.RENEW) return null
        // Decode failures and payloads that are not a Bind both become null instead of throwing.
        val bind = runCatching { CallRenewalWire.decode(content.payload) }.getOrNull() as? CallRenewalWire.Bind
            ?: return null
        // Example: a record with sequence 7 must carry a bind with nextSequence 8.
        if (content.sequence < 0 || bind.nextSequence != content.sequence + 1) return null
        return bind
    }
}
