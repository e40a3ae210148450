package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The `recovery_hint` orphan re-attach correlator: a 6-byte MAC binding a failed
 * upstream `node_id`, the child's `logical_token`, the viewer's `viewer_rdi`, and
 * the child's `route_token`, keyed by `HKDF(media_key, DOMAIN)`.
 */
object RecoveryHint {
    val DOMAIN = "BluetoothVideoMesh/Discovery/Recovery/2".toByteArray(Charsets.US_ASCII)

    /** HKDF-SHA256(ikm = media_key, salt = 32 zero bytes, info = DOMAIN). */
    fun hintKey(mediaKey: ByteArray): ByteArray =
        hkdfSha256(mediaKey, ByteArray(32), DOMAIN, 32)

    /**
     * HMAC-SHA256(key, DOMAIN || 0x00 || failed_node_id16 || u32 logical_token ||
     * viewer_rdi6 || u32 route_token), first 6 bytes.
     */
    fun hint(
        key: ByteArray,
        failedNodeId: ByteArray,
        logicalToken: Int,
        viewerRdi: ByteArray,
        routeToken: Int,
    ): ByteArray {
        // Wrong sizes throw IllegalArgumentException here, not a short MAC.
        require(failedNodeId.size == 16)
        require(viewerRdi.size == 6)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // The zero byte separates the domain string from the bound fields.
        mac.update(DOMAIN + 0.toByte())
        mac.update(failedNodeId)
        // Masking gives a negative int its unsigned 32-bit value, e.g. -1 becomes 0xFFFFFFFF.
        mac.update(RotatingDiscoveryIds.u32(logicalToken.toLong() and 0xFFFFFFFFL))
        mac.update(viewerRdi)
        mac.update(RotatingDiscoveryIds.u32(routeToken.toLong() and 0xFFFFFFFFL))
        // Keeps the first 6 of the 32 MAC bytes.
        return mac.doFinal().copyOf(6)
    }

    /**
     * Extract then expand: each block is HMAC(prk, previous block || info || counter), counting
     * from 1.
     */
    internal fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val extract = Mac.getInstance("HmacSHA256")
        extract.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = extract.doFinal(ikm)
        val out = ByteArrayOutputStream(length)
        var previous = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            val block = Mac.getInstance("HmacSHA256")
            block.init(SecretKeySpec(prk, "HmacSHA256"))
            block.update(previous)
            block.update(info)
            block.update(counter.toByte())
            previous = block.doFinal()
            out.write(previous)
            counter++
        }
        // Drops the excess of the last block, e.g. length 40 takes two 32-byte blocks and keeps 40
        // bytes.
        return out.toByteArray().copyOf(length)
    }
}
