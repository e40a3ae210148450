package com.example.bluetoothtest

/**
 * Parsed BVMID2 token: `BVMID2`, `H(IdPub)`, `kQR`(32 byte), `RDI`(6 byte).
 *
 * Equality over the byte contents.
 * `toString` is not overridden: the default never shows secrets.
 */
class Bvmid2Payload(
    val fingerprint: IdentityFingerprint,
    kQr: ByteArray,
    rdi: ByteArray,
) {
    /**
     * Each read returns a fresh copy, so changes by the caller never reach the stored bytes.
     */
    val kQr: ByteArray get() = secret.copyOf()
    val rdi: ByteArray get() = id.copyOf()
    val rdiHex: String get() = id.joinToString("") { "%02x".format(it) }

    /** Defensive copies - stored immutably, never mutably viewable from outside. */
    private val secret: ByteArray = kQr.copyOf()
    private val id: ByteArray = rdi.copyOf()

    /**
     * Must stay below the backing fields. Placed earlier, it would read secret and id before they
     * are assigned.
     */
    init {
        require(secret.size == 32 && id.size == 6)
    }

    /**
     * Arrays are compared by content, because == on arrays compares identity.
     */
    override fun equals(other: Any?): Boolean =
        other is Bvmid2Payload &&
        fingerprint == other.fingerprint &&
        secret.contentEquals(other.secret) &&
        id.contentEquals(other.id)

    override fun hashCode(): Int =
        (fingerprint.hashCode() * 31 + secret.contentHashCode()) * 31 + id.contentHashCode()
}
