package com.example.bluetoothtest

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/** P-256 SEC 1 wire-key compression (33 bytes). */
object P256Points {
    /** NIST P-256 domain, resolved once, lazily. */
    private val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
    }

    /**
     * Produce the 33-byte SEC 1 compressed form of a P-256 public key: the `0x02`/`0x03`
     * parity byte from `y`, followed by `x` as 32 big-endian bytes.
     */
    fun compress(key: PublicKey): ByteArray {
        // Non-EC keys throw ClassCastException. The curve is not checked, only that x fits in 32
        // bytes.
        val point = (key as ECPublicKey).w
        val x = point.affineX.unsigned32()
        // 0x02 marks an even y and 0x03 an odd y, so the prefix is always one of these two.
        return byteArrayOf(if (point.affineY.testBit(0)) 0x03 else 0x02) + x
    }

    /**
     * SEC 1 2.3.4 decompression: reconstructs y from x via y² = x³ + ax + b (mod p), checks the
     * root, fixes up the y parity to match [encoded] byte 0, then builds the key through the
     * platform EC KeyFactory. Throws on any malformed input.
     */
    fun decompress(encoded: ByteArray): PublicKey {
        require(encoded.size == 33) { "Invalid compressed key length" }
        val prefix = encoded[0].toInt()
        require(prefix == 0x02 || prefix == 0x03) { "Invalid compressed key prefix" }

        val field = params.curve.field as ECFieldFp
        val p = field.p
        val x = BigInteger(1, encoded.copyOfRange(1, encoded.size))
        // Rejecting x ≥ p gives each point exactly one encoding.
        require(x < p) { "Invalid compressed key coordinate" }

        val a = params.curve.a
        val b = params.curve.b
        val rhs = x.modPow(BigInteger.valueOf(3), p).add(a.multiply(x)).add(b).mod(p)
        // Square root for p ≡ 3 (mod 4): rhs^((p+1)/4), which holds for P-256.
        val root = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
        // Fails when rhs has no square root mod p, meaning no P-256 point has this x.
        require(root.multiply(root).mod(p) == rhs) { "Compressed key is not on P-256" }

        val wantOdd = prefix == 0x03
        val y = if (root.testBit(0) == wantOdd) root else {
            // p is odd, so negating any non-zero root flips its parity; a zero root cannot
            // take the requested parity.
            require(root.signum() != 0) { "Invalid compressed key parity" }
            // p - root is the other square root of rhs.
            p.subtract(root)
        }

        val keyFactory = KeyFactory.getInstance("EC")
        return keyFactory.generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
    }

    /**
     * toByteArray gives minimal two's complement. A leading sign byte appears when the top bit is
     * set (33 bytes), and small values are short. For example, x = 1 becomes 31 zero bytes plus
     * 0x01.
     */
    private fun BigInteger.unsigned32(): ByteArray {
        val raw = toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size == 33 && raw[0] == 0.toByte() -> raw.copyOfRange(1, 33)
            raw.size < 32 -> ByteArray(32 - raw.size) + raw
            else -> error("Coordinate too large")
        }
    }
}
