/*
 * Builds and parses the three fixed-size SR1 renewal frames: challenge, proof and confirm. Each is
 * a 4-byte ASCII magic followed by fixed-width fields. Builders require exact field sizes. Parsers
 * require exact frame length and matching magic, so any mismatch throws IllegalArgumentException
 * before fields are read.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * Tiny Android-free SR1 wire frames; malformed frames are rejected with
 * [IllegalArgumentException].
 */
internal object CallRenewalFrames {
    private val CHALLENGE_MAGIC = "SR1C".toByteArray(Charsets.US_ASCII)
    private val PROOF_MAGIC = "SR1P".toByteArray(Charsets.US_ASCII)
    private val CONFIRM_MAGIC = "SR1A".toByteArray(Charsets.US_ASCII)

    /**
     * 4 + 16 = 20 bytes.
     */
    const val CHALLENGE_BYTES = 4 + CallRenewalCrypto.RANDOM_BYTES
    /**
     * 4 magic + 8 ticket + 16 nonce + 32 MAC = 60 bytes.
     */
    const val PROOF_BYTES = 4 + Long.SIZE_BYTES + CallRenewalCrypto.RANDOM_BYTES + CallRenewalCrypto.MAC_BYTES
    /**
     * 4 + 32 = 36 bytes.
     */
    const val CONFIRM_BYTES = 4 + CallRenewalCrypto.MAC_BYTES

    fun challenge(challenge: ByteArray): ByteArray {
        require(challenge.size == CallRenewalCrypto.RANDOM_BYTES)
        return CHALLENGE_MAGIC + challenge
    }

    fun parseChallenge(frame: ByteArray): ByteArray {
        require(frame.size == CHALLENGE_BYTES && frame.copyOf(4).contentEquals(CHALLENGE_MAGIC)) {
            "Invalid renewal challenge"
        }
        // Returns a copy, so later changes to the frame don't reach the challenge.
        return frame.copyOfRange(4, CHALLENGE_BYTES)
    }

    fun proof(
        ticket: Long,
        nonce: ByteArray,
        mac: ByteArray,
    ): ByteArray {
        require(nonce.size == CallRenewalCrypto.RANDOM_BYTES && mac.size == CallRenewalCrypto.MAC_BYTES)
        // The ticket is written big-endian, and the four puts fill the 60-byte buffer exactly.
        return ByteBuffer.allocate(PROOF_BYTES).put(PROOF_MAGIC).putLong(ticket).put(nonce).put(mac).array()
    }

    data class Proof(
        val ticket: Long,
        val nonce: ByteArray,
        val mac: ByteArray,
    )

    fun parseProof(frame: ByteArray): Proof {
        require(frame.size == PROOF_BYTES && frame.copyOf(4).contentEquals(PROOF_MAGIC)) { "Invalid renewal proof" }
        /**
         * The buffer starts just past the magic, so reads begin at the ticket.
         */
        val b = ByteBuffer.wrap(frame, 4, PROOF_BYTES - 4)
        val ticket = b.long
        /**
         * A zero ticket is refused. CallRenewalAndroid.ticket loops until it gets a nonzero value.
         */
        require(ticket != 0L) { "Zero renewal ticket" }
        /**
         * Each get fills the whole array and advances the position, so the nonce and MAC are read
         * in wire order.
         */
        val nonce = ByteArray(CallRenewalCrypto.RANDOM_BYTES).also(b::get)
        val mac = ByteArray(CallRenewalCrypto.MAC_BYTES).also(b::get)
        return Proof(ticket, nonce, mac)
    }

    fun confirm(mac: ByteArray): ByteArray {
        require(mac.size == CallRenewalCrypto.MAC_BYTES)
        return CONFIRM_MAGIC + mac
    }

    /**
     * Same length-and-magic check as the other parsers. A 35- or 37-byte frame fails.
     */
    fun parseConfirm(frame: ByteArray): ByteArray {
        require(frame.size == CONFIRM_BYTES && frame.copyOf(4).contentEquals(CONFIRM_MAGIC)) {
            "Invalid renewal confirmation"
        }
        return frame.copyOfRange(4, CONFIRM_BYTES)
    }
}
