/*
 * Derives a secret shared by one pair of nodes and the short daily tags computed from it. Each
 * peer calls pairSecret with its own mailbox key and node and the other side's public mailbox key
 * and node. Both reach the same bytes because each pair of inputs is put in unsigned byte order
 * first. tag then keys HMAC-SHA256 with that secret for a given UTC day.
 */
package com.example.bluetoothtest

import java.security.PublicKey
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StoreForwardTags {
    fun pairSecret(local: MailboxKey, localNode: NodeId, peerMailbox: PublicKey, peerNode: NodeId): ByteArray {
        val shared = local.agree(peerMailbox)
        val localWire = local.compressedPublic
        val peerWire = P256Points.compress(peerMailbox)
        val mailboxPair = if (localWire.compareUnsigned(peerWire) <= 0) localWire + peerWire else peerWire + localWire
        val localId = localNode.toByteArray()
        val peerId = peerNode.toByteArray()
        // Both sides order the inputs the same way, so both derive the same secret.
        val idPair = if (localId.compareUnsigned(peerId) <= 0) localId + peerId else peerId + localId
        val secret = sfHkdf(
            shared,
            sfSha256(mailboxPair),
            StoreForwardFormat.PAIR_CONTEXT + idPair,
            32,
        )
        // The raw key agreement is wiped once it has been fed into the derivation.
        shared.fill(0)
        return secret
    }

    fun tag(pairSecret: ByteArray, utcDay: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(pairSecret, "HmacSHA256"))
            update("tag".toByteArray(Charsets.US_ASCII))
            // The day goes in as 4 big-endian bytes: 20000 (0x4E20) gives 00 00 4E 20.
            update(
                ByteArray(Int.SIZE_BYTES) { index ->
                    (utcDay ushr (24 - index * 8)).toByte()
                }
            )
        }
        // Only the first 8 of the 32 MAC bytes are kept.
        return mac.doFinal().copyOf(8)
    }

    private fun ByteArray.compareUnsigned(other: ByteArray): Int {
        for (index in 0 until minOf(size, other.size)) {
            // Bytes compare as 0..255, so 0x80 sorts after 0x7F; when one array is a prefix of the
            // other, the shorter one sorts first.
            val comparison = (this[index].toInt() and 0xff) - (other[index].toInt() and 0xff)
            if (comparison != 0) return comparison
        }
        return size - other.size
    }
}
