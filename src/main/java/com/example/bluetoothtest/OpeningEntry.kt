package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * One rotating discovery opening: the 6-byte rotating id [rdi] advertised in [epoch] for [role],
 * and the 32-byte [salt] it was derived with. Equal by content, so the same opening derived twice
 * counts as one.
 */
data class OpeningEntry(
    val rdi: ByteArray,
    val epoch: Long,
    val role: Int,
    val salt: ByteArray,
) {
    /**
     * Whether this opening reveals [candidatePseudonym] (the advertised rotating id) as the
     * node [expectedPeerNodeId] in [expectedPeerRole]: the id must be the one this opening
     * carries and must derive from that node with this opening's epoch, role and salt.
     */
    fun opens(candidatePseudonym: ByteArray, expectedPeerNodeId: ByteArray, expectedPeerRole: Int): Boolean =
        role == expectedPeerRole &&
            expectedPeerNodeId.size == NodeId.BYTE_COUNT &&
            MessageDigest.isEqual(rdi, candidatePseudonym) &&
            runCatching {
                MessageDigest.isEqual(rdi, RotatingDiscoveryIds.rdi(expectedPeerNodeId, epoch, role, salt))
            }.getOrDefault(false)

    override fun equals(other: Any?): Boolean =
        other is OpeningEntry && epoch == other.epoch && role == other.role &&
            MessageDigest.isEqual(rdi, other.rdi) && MessageDigest.isEqual(salt, other.salt)

    override fun hashCode(): Int =
        ((rdi.contentHashCode() * 31 + epoch.hashCode()) * 31 + role) * 31 + salt.contentHashCode()
}
