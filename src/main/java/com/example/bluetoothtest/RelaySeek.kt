/*
 * Holds the seek tuning constants and derives short seek tokens by hashing a fixed domain label, a
 * nonce and an rdi with SHA-256, then truncating the digest. The other helpers choose a time
 * allowance from a relay budget and match an rdi's first two bytes against a list of skip
 * prefixes.
 */
package com.example.bluetoothtest

import java.security.MessageDigest
import java.security.SecureRandom

/** Seek policy constants and token derivation; it holds no Android state. */
internal object RelaySeek {
    const val FEATURE_SEEK_V1 = 1
    const val FEATURE_PROOF_RESERVED = 2
    const val FEATURE_PROBE_RESERVED = 4
    const val DEFAULT_FIRST_HOPS = 3
    const val DEFAULT_FANOUT = 2
    const val MAX_BUDGET = 2
    const val SKIP_PREFIX_BYTES = 2
    const val MAX_SKIP = 3
    const val NONCE_BYTES = 8
    const val TOKEN_BYTES = 6
    const val DIALS_PER_REQUEST = 3
    const val MAX_TARGET_ADDRESSES = 3
    const val ATTEMPT_MS = 45_000L
    const val OFFER_FRESH_AT_DIAL_MS = 10_000L
    const val DEFAULT_CONNECT_MS = 4_000L
    const val REFRESH_WAIT_MS = 1_000L
    const val COLLECT_AFTER_MATCH_MS = 1_000L
    const val CHILD_CACHE_MS = 10_000L
    const val OPPORTUNISTIC_CACHE_MS = 5_000L
    const val DEFAULT_SCAN_MS = 3_000L
    const val MIN_SEARCH_MS = 3_000L
    const val ONWARD_TARGET_MS = 6_000L
    const val MIN_ALLOWANCE_BUDGET1_MS = 9_000L
    const val MIN_ALLOWANCE_BUDGET2_MS = 14_000L

    /**
     * Hashed ahead of every token input; the trailing zero byte ends the label so it cannot run
     * into the nonce bytes.
     */
    val TOKEN_DOMAIN = "BluetoothVideoMesh/RelaySeek/Token/1"
        .toByteArray(Charsets.US_ASCII) + byteArrayOf(0)

    /**
     * Fills NONCE_BYTES random bytes and redraws until at least one byte is nonzero.
     */
    fun newNonce(random: SecureRandom = SecureRandom()): ByteArray {
        val nonce = ByteArray(NONCE_BYTES)
        do {
            random.nextBytes(nonce)
        } while (nonce.all { it.toInt() == 0 })
        return nonce
    }

    /**
     * Throws IllegalArgumentException unless the nonce is 8 bytes and the rdi is 6. Hashes domain,
     * nonce and rdi in that order and keeps the first 6 of 32 digest bytes, so changing the order
     * or the domain changes every token.
     */
    fun token(nonce: ByteArray, rdi: ByteArray): ByteArray {
        require(nonce.size == NONCE_BYTES && rdi.size == TOKEN_BYTES)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(TOKEN_DOMAIN)
        digest.update(nonce)
        digest.update(rdi)
        return digest.digest().copyOf(TOKEN_BYTES)
    }

    /**
     * A budget of 2 or more gets 14000 ms; 1, 0 or a negative budget gets 9000 ms.
     */
    fun minAllowanceMs(budget: Int): Long =
        if (budget >= MAX_BUDGET) MIN_ALLOWANCE_BUDGET2_MS else MIN_ALLOWANCE_BUDGET1_MS

    /**
     * copyOf pads with zero bytes when rdi is shorter than two.
     */
    fun skipPrefix(rdi: ByteArray): ByteArray = rdi.copyOf(SKIP_PREFIX_BYTES)

    /**
     * An rdi shorter than two bytes never matches, and an empty skip list gives false.
     */
    fun skipped(rdi: ByteArray, skip: List<ByteArray>): Boolean =
        skip.any { prefix -> rdi.size >= 2 && rdi[0] == prefix[0] && rdi[1] == prefix[1] }
}
