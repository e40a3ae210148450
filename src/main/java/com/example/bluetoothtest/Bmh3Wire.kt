package com.example.bluetoothtest

/**
 * Protocol constants and magic detection. Dependency-free.
 */
object Bmh3Wire {
    const val VERSION = 1
    const val OFFER_P256 = 1
    /**
     * FLAG_R_FIRST and FLAG_MAY_REVEAL_FIRST share the value 0x01, so each must be tested only
     * against its own flags byte.
     */
    const val FLAG_R_FIRST = 0x01
    const val FLAG_MAY_REVEAL_FIRST = 0x01

    const val HEADER_BYTES = 8
    const val NONCE_BYTES = 32
    /**
     * The 26-byte P256_SPKI_PREFIX plus the 65-byte uncompressed point: 26 + 65 = 91.
     */
    const val SPKI_BYTES = 91
    const val SIGNATURE_BYTES = 64
    const val MAC_BYTES = 32
    const val BLOCK_BYTES = 310

    const val MSG1_BYTES = 122
    const val MSG2_CLEAR_BYTES = 105
    const val MSG2_R_FIRST_BYTES = 431
    const val MSG3_BYTES = 334

    /** Uncompressed P-256 ephemeral: 0x04 || x || y. */
    const val EPHEMERAL_BYTES = 65
    const val OPENING_ENTRY_BYTES = 43
    /** Fixed ASN.1 SPKI prefix for a P-256 (secp256r1) EC public key (26 bytes for a
     *  65-byte uncompressed point). */
    val P256_SPKI_PREFIX = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48,
        0xce.toByte(), 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86.toByte(), 0x48,
        0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )
    const val TAG_BYTES = 16
    const val EXTENSION_BYTES = 112
    const val BINDING_BYTES = 11

    val MAGIC = "BMH3".toByteArray(Charsets.US_ASCII)

    fun isBmh3(frame: ByteArray): Boolean = when {
        // Short frames are rejected first, because copyOf would otherwise zero-pad them before the
        // compare.
        frame.size < MAGIC.size -> false
        else -> frame.copyOf(MAGIC.size).contentEquals(MAGIC)
    }
}
