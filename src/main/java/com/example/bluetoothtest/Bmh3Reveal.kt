package com.example.bluetoothtest

import java.security.GeneralSecurityException

/**
 * BMH-3 identity reveal.
 *
 * A key expanded from the exporter binds the signature to this session and
 * both session pseudonyms, and the caller's signature chains the callee's
 * record hash. Signatures travel as raw ECDSA P-256 r||s.
 */
object Bmh3Reveal {
    val DOMAIN = "BluetoothVideoMesh/BMH3/Reveal/1".toByteArray(Charsets.US_ASCII)
    private val KEY_INFO = "BluetoothVideoMesh/BMH3/Reveal/1 key".toByteArray(Charsets.US_ASCII)

    const val ROLE_CALLER = 1
    const val ROLE_CALLEE = 2

    /**
     * Any value other than ROLE_CALLER is named Callee.
     */
    private fun roleName(role: Int) = if (role == ROLE_CALLER) "Caller" else "Callee"

    /** The exact bytes an accepted reveal signs. */
    fun signingInput(
        role: Int,
        exporter: ByteArray,
        ownPseudonymSpki: ByteArray,
        peerPseudonymSpki: ByteArray,
        realSpki: ByteArray,
        entries: List<OpeningEntry>,
        prior: ByteArray, // empty for the Callee
    ): ByteArray {
        // The exporter must be 32 bytes and prior either empty or one 32-byte SHA-256 hash;
        // anything else throws IllegalArgumentException, which verify does not catch.
        require(exporter.size == 32 && realSpki.size == 91 &&
            (prior.isEmpty() || prior.size == 32))
        // The openings are run through the codec; its magic and the byte
        // after it are stripped, so only the encoded entries are signed.
        val encoded = DiscoveryOpeningCodec.encode(entries)
        // Dropping the magic and the byte after it leaves only the entry encoding, so the
        // signature covers the entries and not the codec header.
        val openings = encoded.copyOfRange(DiscoveryOpeningCodec.MAGIC.size + 1, encoded.size)
        // The key comes from the exporter, so a signature verifies only within the session that
        // produced it.
        val key = Bmh3Crypto.expand(exporter, KEY_INFO)
        // Role bytes 0,1 or 0,2 keep a caller signature from verifying as a callee one. Pseudonym
        // SPKIs go in hashed, as fixed 32-byte fields.
        val transcript = Bmh3Crypto.sha256(
            DOMAIN + byteArrayOf(0, role.toByte()) + key +
                Bmh3Crypto.sha256(ownPseudonymSpki) + Bmh3Crypto.sha256(peerPseudonymSpki) +
                realSpki + prior + openings)
        key.fill(0) // single-use, wiped
        // The signed bytes are DOMAIN, "/Caller signature" or "/Callee signature", a zero byte,
        // then the 32-byte transcript hash.
        return DOMAIN + "/${roleName(role)} signature".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0) + transcript
    }

    /** Build this phone's signed reveal over its REAL key. */
    fun build(
        role: Int,
        real: SigningIdentity,
        exporter: ByteArray,
        ownPseudonymSpki: ByteArray,
        peerPseudonymSpki: ByteArray,
        entries: List<OpeningEntry>,
        prior: ByteArray,
    ): DiscoveryExchange.IdentityReveal {
        // Never sign over a key that is not the canonical SPKI.
        if (!Bmh3Crypto.isCanonicalSpki(real.publicKeyEncoded)) {
            throw Bmh3Failure("identity key is not the canonical P-256 SPKI")
        }
        val input = signingInput(role, exporter, ownPseudonymSpki, peerPseudonymSpki,
            real.publicKeyEncoded, entries, prior)
        // The signer returns DER; it is converted to raw r||s for the wire.
        return DiscoveryExchange.IdentityReveal(role, real.publicKeyEncoded, entries,
            Bmh3Crypto.derToRaw(real.sign(input)))
    }

    class Verified(val spki: ByteArray, val nodeId: NodeId, val entries: List<OpeningEntry>)

    /** Verify a received reveal: checks the role, rejects the pseudonym and
     *  any own identity on the revealed key, verifies the signature against
     *  the revealed key, and only then returns it. */
    fun verify(
        reveal: DiscoveryExchange.IdentityReveal,
        expectedRole: Int,
        exporter: ByteArray,
        peerPseudonymSpki: ByteArray,
        ownPseudonymSpki: ByteArray,
        ownSpkis: List<ByteArray>,
        prior: ByteArray,
    ): Verified {
        if (reveal.role != expectedRole) throw Bmh3Failure("reveal role")
        if (!Bmh3Crypto.isCanonicalSpki(reveal.spki)) throw Bmh3Failure("reveal identity key invalid")
        if (reveal.spki.contentEquals(peerPseudonymSpki)) throw Bmh3Failure("reveal names the pseudonym")
        if (ownSpkis.any { it.contentEquals(reveal.spki) }) throw Bmh3Failure("reveal names this phone")
        var verified = false
        try {
            // Own and peer pseudonyms are swapped, because to the signer our pseudonym is its
            // peer's; this rebuilds its exact signing input.
            val input = signingInput(expectedRole, exporter, peerPseudonymSpki,
                ownPseudonymSpki, reveal.spki, reveal.entries, prior)
            verified = verifyEcdsa(decodeEcPublicKey(reveal.spki), input,
                Bmh3Crypto.rawToDer(reveal.signature))
        } catch (e: GeneralSecurityException) {
            // Our own failures propagate unchanged; any other security exception leaves verified
            // false and surfaces as a signature failure.
            if (e is Bmh3Failure) throw e
        }
        if (!verified) throw Bmh3Failure("reveal signature")
        /**
         * The key is copied, so the result stays fixed if the reveal's array changes later.
         */
        return Verified(reveal.spki.copyOf(), NodeId.fromPublicKey(reveal.spki), reveal.entries)
    }
}
