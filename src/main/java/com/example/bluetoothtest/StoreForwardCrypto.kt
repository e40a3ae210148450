package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Primitive crypto and hex helpers for store/forward. */

internal fun sfSha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** RFC 5869 HKDF-SHA256. */
internal fun sfHkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
    // The counter is a single byte, so output is capped at 255 blocks of 32 bytes.
    require(length in 1..255 * 32)
    val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
    val prk = extract.doFinal(ikm)
    val okm = ByteArrayOutputStream(length)
    var previous = ByteArray(0)
    var counter = 1
    while (okm.size() < length) {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
        mac.update(previous)
        mac.update(info)
        mac.update(counter.toByte())
        previous = mac.doFinal()
        okm.write(previous)
        counter++
    }
    // Wipes the intermediate key once every block has been derived.
    prk.fill(0)
    // The last block can run past the requested length; only `length` bytes are returned.
    return okm.toByteArray().copyOf(length)
}

internal fun ByteArray.sfHex(): String = joinToString("") { "%02x".format(it) }

internal fun hexToBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "Invalid hex" }
    // Each two-character pair becomes one byte; a non-hex character throws NumberFormatException.
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

// Callers use these helpers in both call forms: each form forwards to the one above, under its
// own JVM name since both forms take the same arguments.
@JvmName("sfSha256Of")
internal fun ByteArray.sfSha256(): ByteArray = sfSha256(this)
@JvmName("sfHexOf")
internal fun sfHex(bytes: ByteArray): String = bytes.sfHex()
@JvmName("hexToBytesOf")
internal fun String.hexToBytes(): ByteArray = hexToBytes(this)
