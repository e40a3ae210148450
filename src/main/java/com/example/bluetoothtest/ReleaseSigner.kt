package com.example.bluetoothtest

import java.security.MessageDigest
import java.util.Locale

/**
 * The release signing key and the digest forms signer checks compare: signer fingerprints as
 * uppercase colon-hex SHA-256 ("2E:EF:..."), file digests as lowercase plain hex.
 */
object ReleaseSigner {
    // Declared first: PINNED below is normalised with it while the object initialises.
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    /** The release key's certificate fingerprint, in [normalizeColon] form. */
    val PINNED: Set<String> = setOfNotNull(normalizeColon(AppSharePolicy.PUBLISHED_RELEASE_CERT_SHA256))

    /** [fingerprint] as uppercase colon-hex, or null when it is not a SHA-256 (with or without colons). */
    fun normalizeColon(fingerprint: String): String? =
        normalizeHex(fingerprint.replace(":", ""))?.chunked(2)?.joinToString(":")?.uppercase(Locale.ROOT)

    /** [digest] as 64 lowercase hex digits, or null when it is anything else. */
    fun normalizeHex(digest: String): String? =
        digest.trim().lowercase(Locale.ROOT).takeIf { SHA256_HEX.matches(it) }

    /** Whether [signers] is exactly one readable fingerprint and that one is pinned. */
    fun isPinnedSingleSigner(signers: List<String>): Boolean =
        signers.size == 1 && normalizeColon(signers[0]) in PINNED

    /** Lowercase hex with no separators. */
    fun hex(bytes: ByteArray): String = AppSharePolicy.hex(bytes)

    /** The SHA-256 fingerprint of a certificate's [encoded] bytes, uppercase colon-hex. */
    fun sha256Colon(encoded: ByteArray): String =
        AppSharePolicy.fingerprint(MessageDigest.getInstance("SHA-256").digest(encoded))
}
