package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * A short code two people compare to check that each holds the other's
 * identity key. Each key yields one half; the halves are combined in sorted
 * order.
 */
object SafetyCode {
    private val CONTEXT =
        "BluetoothVideoMesh/IdentityVerification/SafetyCode/2".toByteArray(Charsets.US_ASCII)

    /** Number of SHA-512 rounds applied to each key. */
    const val ITERATIONS = 5_200
    const val DIGITS_PER_GROUP = 5
    const val HALF_GROUPS = 6

    /**
     * Digest one key with iterated SHA-512 and render its half of the code as
     * [HALF_GROUPS] groups of [DIGITS_PER_GROUP] digits.
     */
    fun half(fingerprint: IdentityFingerprint): String {
        val digest = MessageDigest.getInstance("SHA-512")
        val material = fingerprint.bytes()
        // Only the first round mixes in CONTEXT; ITERATIONS digests are computed in all.
        var state = digest.digest(CONTEXT + material)
        // Each later round hashes the previous state followed by the key material again.
        repeat(ITERATIONS - 1) {
            digest.update(state)
            state = digest.digest(material)
        }
        // Six groups of five bytes use the first 30 of the 64 digest bytes; bytes 00 00 00 01 00
        // give 256, shown as "00256".
        return (0 until HALF_GROUPS).joinToString(" ") { group ->
            // Five digest bytes per group, read big-endian, reduced to five digits.
            val n = (0 until DIGITS_PER_GROUP).fold(0L) { acc, byte ->
                (acc shl 8) or (state[group * DIGITS_PER_GROUP + byte].toLong() and 0xFF)
            }
            (n % 100_000L).toString().padStart(DIGITS_PER_GROUP, '0')
        }
    }

    /**
     * The same code from either side, entirely offline: sorting the halves makes
     * the result independent of argument order.
     */
    fun derive(a: IdentityFingerprint, b: IdentityFingerprint): String =
        listOf(half(a), half(b)).sorted().joinToString(" ")
}
