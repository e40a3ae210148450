package com.example.bluetoothtest

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey

/**
 * ECDSA in the "raw" format: r||s, 32+32 bytes, P-256.
 *
 * JCA produces and expects DER signatures; this converts between the two forms.
 */
object EcdsaRaw {
    fun sign(privateKey: PrivateKey, message: ByteArray): ByteArray = derToRaw(signEcdsa(privateKey, message))

    fun verify(publicKey: PublicKey, message: ByteArray, raw: ByteArray): Boolean {
        // Raw P-256 signatures are exactly 32+32 bytes, so any other size fails without calling
        // JCA.
        if (raw.size != 64) return false
        return try {
            verifyEcdsa(publicKey, message, rawToDer(raw))
        } catch (_: GeneralSecurityException) {
            false
        }
    }

    /** Minimal DER SEQUENCE{r,s} parser: two INTEGERs → r||s. */
    fun derToRaw(der: ByteArray): ByteArray {
        require(der.size >= 8 && der[0] == 0x30.toByte()) { "Not a DER signature" }
        var offset = 2
        // In long-form length, the low seven bits give how many length bytes follow, and those are
        // skipped.
        if (der[1].toInt() and 0x80 != 0) offset += der[1].toInt() and 0x7F
        fun readInteger(): ByteArray {
            require(der[offset] == 0x02.toByte()) { "Not a DER integer" }
            val length = der[offset + 1].toInt() and 0xFF
            val value = der.copyOfRange(offset + 2, offset + 2 + length)
            offset += 2 + length
            // DER prepends a zero when the top bit is set. Stripping it and left-padding to 32
            // gives fixed-width r and s.
            val stripped = value.dropWhile { it == 0.toByte() }.toByteArray() // positive padding
            require(stripped.size <= 32) { "Signature integer too large" }
            return if (stripped.size < 32) ByteArray(32 - stripped.size) + stripped else stripped
        }
        val r = readInteger()
        val s = readInteger()
        return r + s
    }

    /** The reverse conversion: r||s → the DER SEQUENCE{r,s} that JCA verification needs. */
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        fun integer(value: ByteArray): ByteArray {
            var v = value
            var i = 0
            // Leading zeros are dropped but one byte is always kept, so an all-zero half encodes
            // as a single zero.
            while (i < v.size - 1 && v[i] == 0.toByte()) i++
            v = v.copyOfRange(i, v.size)
            if (v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v // sign guard (INTEGER is signed)
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        // A one-byte length suffices, since the body is at most 2 × (2 + 33) = 70 bytes.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
