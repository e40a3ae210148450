/*
 * Derives short rotating identifiers for discovery adverts. salt keys HMAC-SHA256 with a 32-byte
 * key over the epoch and role. rdi then hashes a 16-byte node ID with that epoch, role and salt
 * into a 6-byte ID. entry chains the two steps. wallEpoch and msUntilBoundary place wall-clock
 * time on a grid whose step is the shared epochSeconds.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object RotatingDiscoveryIds {
    const val ID_BYTES = 6
    const val PRESENCE_KEY_BYTES = 32
    const val SALT_BYTES = 32

    // The role is part of both derivations, so each role yields its own identifier in the same epoch.
    const val ROLE_CALL_OFFER = 0
    const val ROLE_STREAM_OFFER = 1
    const val ROLE_VIEWER_REQUEST = 2

    const val ROLE_WINDOW_OFFER = 3

    const val LINK_HELLO_BIT = 0x08

    const val EPOCH_SECONDS = 900L
    /**
     * Whole epochs per day, truncated: the default 900 s gives 96.
     */
    val epochsPerDay: Long get() = 86_400L / epochSeconds

    // Readable everywhere, but only writable inside the module.
    @Volatile
    var epochSeconds: Long = EPOCH_SECONDS
        internal set

    /**
     * Each ASCII label gets one zero byte appended, which ends the label before the epoch and role
     * bytes follow.
     */
    val SALT_DOMAIN: ByteArray = "BluetoothVideoMesh/Discovery/Salt/1".toByteArray(Charsets.US_ASCII) + 0
    val ID_DOMAIN: ByteArray = "BluetoothVideoMesh/Discovery/Id/1".toByteArray(Charsets.US_ASCII) + 0

    /**
     * Rounds toward negative infinity, so 1800 s gives epoch 2 and -1 s gives -1, which salt and
     * rdi then reject.
     */
    fun wallEpoch(unixSeconds: Long): Long =
        Math.floorDiv(unixSeconds, epochSeconds)

    /**
     * Never returns 0: exactly on a boundary, such as nowMs 900_000 with 900 s epochs, a full
     * 900_000 is returned, while 1_000 ms gives 899_000.
     */
    fun msUntilBoundary(nowMs: Long): Long {
        val boundary = epochSeconds * 1_000L
        return boundary - Math.floorMod(nowMs, boundary)
    }

    fun salt(
        presenceKey: ByteArray,
        epoch: Long,
        role: Int,
    ): ByteArray {
        require(presenceKey.size == PRESENCE_KEY_BYTES) { "Presence key must be 32 bytes" }
        // The epoch must fit the unsigned 32-bit field that u32 writes, and the role must fit the
        // single byte written by toByte.
        require(epoch in 0..0xFFFF_FFFFL && role in 0..255)
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(presenceKey, "HmacSHA256"))
            update(SALT_DOMAIN)
            update(u32(epoch))
            update(role.toByte())
            // The 32-byte HMAC-SHA256 output is exactly the salt size that rdi requires.
            doFinal()
        }
    }

    fun rdi(
        nodeId: ByteArray,
        epoch: Long,
        role: Int,
        salt: ByteArray,
    ): ByteArray {
        require(nodeId.size == 16) { "Node ID must be 16 bytes" }
        require(salt.size == SALT_BYTES) { "Salt must be 32 bytes" }
        require(epoch in 0..0xFFFF_FFFFL && role in 0..255)
        // Hashes the domain, node ID, epoch, role and salt in that order, then keeps only the
        // first ID_BYTES of the 32-byte digest.
        return MessageDigest.getInstance("SHA-256").run {
            update(ID_DOMAIN)
            update(nodeId)
            update(u32(epoch))
            update(role.toByte())
            update(salt)
            digest()
        }.copyOf(ID_BYTES)
    }

    fun entry(
        saltKey: ByteArray,
        nodeId: ByteArray,
        epoch: Long,
        role: Int,
    ): OpeningEntry {
        val opening = salt(saltKey, epoch, role)
        return OpeningEntry(
            rdi = rdi(nodeId, epoch, role, opening),
            epoch = epoch,
            role = role,
            salt = opening,
        )
    }

    fun ownEntry(
        dayKey: ByteArray,
        nodeId: ByteArray,
        epoch: Long,
        role: Int,
    ): OpeningEntry = entry(dayKey, nodeId, epoch, role)

    fun roleFor(selected: DiscoveryAnnouncement): Int =
        if (selected.isWindowOffer) ROLE_WINDOW_OFFER else ROLE_CALL_OFFER

    /**
     * Writes the low 32 bits big-endian. Epochs above Int.MAX_VALUE wrap to negative ints, but the
     * four bytes still equal the unsigned value; for example, 1 becomes 00 00 00 01.
     */
    internal fun u32(value: Long): ByteArray =
        ByteBuffer.allocate(4)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(value.toInt())
            .array()
}
