/*
 * Implements the P-256 and HMAC-SHA256 primitives used by the BMH/3 handshake: key derivation,
 * transcript hashing, contact tags, point validation and signature format conversion. Derived keys
 * come from `expand` over fixed info strings, and `contactTag` combines such a key with the `th`
 * hash of a message and an `advertBinding`. Incoming points pass `isOnCurve` before JCA sees them,
 * both directly and through `decodePoint` and `agree`. Signatures travel as 64-byte r‖s:
 * `derToRaw` converts signer output for sending, and `rawToDer` rebuilds DER for verification.
 */
package com.example.bluetoothtest

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * P-256 helpers for BMH/3.
 *
 * Points cross the wire as 65-byte SEC1 *uncompressed* (`0x04‖X‖Y`).
 * Fixed-width 32-byte X/Y coordinates.
 */
object Bmh3Crypto {

    /**
     * Field modulus: all curve arithmetic in isOnCurve is reduced mod P, and coordinates at or
     * above it are rejected.
     */
    private val P = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16,
    )
    /**
     * Group order, used only as the exclusive upper bound for signature scalars r and s.
     */
    private val N = BigInteger(
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16,
    )
    /**
     * Constant term of the curve equation checked in isOnCurve.
     */
    private val B = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16,
    )
    private val THREE = BigInteger.valueOf(3)

    /**
     * Distinct info strings make the tag keys derived from one input unrelated to each other.
     */
    private val TAG_INFO = "BluetoothVideoMesh/BMH3/ContactTag/1".toByteArray(Charsets.US_ASCII)
    private val QR_TAG_INFO = "BluetoothVideoMesh/BMH3/QrTag/1".toByteArray(Charsets.US_ASCII)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Each part is fed to the MAC in order, so the result equals the HMAC of their concatenation.
     */
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    /** RFC 5869 extract. */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray = hmac(salt, ikm)

    /** RFC 5869 expand (single-block). */
    fun expand(prk: ByteArray, info: ByteArray): ByteArray =
        hmac(prk, info, byteArrayOf(0x01.toByte()))

    /**
     * Info is domain ‖ 0x2f ‖ ASCII label, appending the separator as a single byte.
     */
    fun label(purpose: Bmh3Purpose, secret: ByteArray, label: String): ByteArray =
        expand(secret, purpose.domain + 0x2f /* "/" */ + label.toByteArray(Charsets.US_ASCII))

    /**
     * The 0x00 byte separates the purpose domain from the hashed bytes.
     */
    fun th(purpose: Bmh3Purpose, bytes: ByteArray): ByteArray =
        sha256(purpose.domain + byteArrayOf(0x00) + bytes)

    /**
     * Builds domain ‖ "/<role> signature" ‖ 0x00 ‖ hash, so contexts for different roles never
     * match even over the same transcript.
     */
    fun signatureContext(
        purpose: Bmh3Purpose,
        role: String,
        transcriptHash: ByteArray,
    ): ByteArray = purpose.domain +
        ("/$role signature").toByteArray(Charsets.US_ASCII) +
        byteArrayOf(0x00) + transcriptHash

    /** `TAG_KEY = Expand(lease_key, ContactTag/1)`. */
    fun contactTagKey(leaseKey: ByteArray): ByteArray {
        // Wrong sizes raise IllegalArgumentException, not Bmh3Failure.
        require(leaseKey.size == 32) { "A lease key is 32 bytes" }
        return expand(leaseKey, TAG_INFO)
    }

    /** `K_tag_qr = Expand(K_qr, QrTag/1)`. */
    fun qrTagKey(kQr: ByteArray): ByteArray {
        require(kQr.size == 32) { "K_qr is 32 bytes" }
        return expand(kQr, QR_TAG_INFO)
    }

    /**
     * The contact tag:
     * `HMAC(TAG_KEY, SHA-256(domain ‖ 0x00 ‖ msg1_zeroed) ‖ binding)`, truncated to 16 bytes.
     */
    fun contactTag(
        purpose: Bmh3Purpose,
        tagKey: ByteArray,
        msg1WithZeroTag: ByteArray,
        binding: ByteArray,
    ): ByteArray = hmac(
        tagKey,
        th(purpose, msg1WithZeroTag),
        binding,
    ).copyOf(16)

    /**
     * What a tag is bound to: the six selected bytes, the role and the low
     * 32 bits of the wall-clock epoch (zero when unknown), big-endian.
     */
    fun advertBinding(selected6: ByteArray, role: Int, wallEpoch: Long?): ByteArray {
        require(selected6.size == 6 && role in 0..0xff)
        val ts = wallEpoch ?: 0L
        // Result is always 11 bytes; ts bytes keep only the low 32 bits, e.g. 0x1_00000005 gives
        // 00 00 00 05, and null gives four zeros.
        return selected6 + byteArrayOf(
            role.toByte(),
            (ts ushr 24).toByte(), (ts ushr 16).toByte(), (ts ushr 8).toByte(), ts.toByte(),
        )
    }

    /**
     * Comparison time does not depend on where the first differing byte is.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
        java.security.MessageDigest.isEqual(a, b)

    // ── Points ────────────────────────────────────────────────────────────

    fun isCanonicalSpki(spki: ByteArray): Boolean {
        // Only a 91-byte key of the exact prefix followed by a valid uncompressed point is
        // accepted.
        if (spki.size != 91) return false
        val prefix = spki.copyOf(Bmh3Wire.P256_SPKI_PREFIX.size)
        if (!prefix.contentEquals(Bmh3Wire.P256_SPKI_PREFIX)) return false
        return isOnCurve(spki.copyOfRange(Bmh3Wire.P256_SPKI_PREFIX.size, spki.size))
    }

    fun isOnCurve(point: ByteArray): Boolean {
        // 65 = the 0x04 marker + 32-byte X + 32-byte Y.
        if (point.size != 65 || point[0] != 0x04.toByte()) return false
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        // Unreduced coordinates are refused so each point has one accepted encoding.
        if (x >= P || y >= P) return false
        val lhs = y.multiply(y).mod(P)
        // Checks y² = x³ − 3x + B (mod P).
        val rhs = x.multiply(x).multiply(x).subtract(x.multiply(THREE)).add(B).mod(P)
        return lhs == rhs
    }

    /**
     * fixed32 pads or trims both coordinates, so the output is always exactly 65 bytes.
     */
    fun encodePoint(key: ECPublicKey): ByteArray {
        val out = ByteArray(65)
        out[0] = 0x04
        fixed32(key.w.affineX).copyInto(out, 1)
        fixed32(key.w.affineY).copyInto(out, 33)
        return out
    }

    fun decodePoint(point: ByteArray): PublicKey {
        // Off-curve input fails here as Bmh3Failure before any JCA key is built.
        if (!isOnCurve(point)) throw Bmh3Failure("point not on curve")
        return KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Bmh3Wire.P256_SPKI_PREFIX + point))
    }

    /** Raw ECDH x-coordinate. */
    fun agree(privateKey: PrivateKey, peerPoint: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privateKey)
        // The peer point goes through decodePoint, so invalid points abort before agreement.
        ka.doPhase(decodePoint(peerPoint), true)
        return ka.generateSecret()
    }

    /**
     * toByteArray is minimal two's complement: an X with its top bit set becomes 33 bytes starting
     * 00 (stripped), while value 5 becomes [05] and is left-padded with 31 zeros.
     */
    private fun fixed32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        val trimmed = when {
            raw.size == 32 -> raw
            raw.size == 33 && raw[0] == 0.toByte() ->
                raw.copyOfRange(1, raw.size)
            raw.size < 32 ->
                ByteArray(32 - raw.size) + raw
            else -> throw IllegalArgumentException("Coordinate too large")
        }
        return trimmed
    }

    // ── Signatures (wire form is fixed-width raw r‖s) ──

    /** Convert a JCA ECDSA DER signature to the wire form. */
    fun derToRaw(der: ByteArray): ByteArray {
        // Parse the two integers and re-emit them fixed-width.
        var i = 0
        // Short form below 0x80; long form 0x81 or 0x82 reads one or two length bytes, e.g. 81 47
        // gives 71.
        fun readLen(): Int {
            val b = der[i++].toInt() and 0xff
            if (b < 0x80) return b
            val n = b and 0x7f
            require(n in 1..2)
            var len = 0
            repeat(n) { len = (len shl 8) or (der[i++].toInt() and 0xff) }
            return len
        }
        fun readInt(): ByteArray {
            // Leading 00 padding is dropped by the unsigned BigInteger, and fixed32 throws if more
            // than 32 significant bytes remain.
            require(der[i++] == 0x02.toByte()) { "signature encoding" }
            val len = readLen()
            require(len >= 1 && i + len <= der.size) { "signature encoding" }
            val v = BigInteger(1, der.copyOfRange(i, i + len))
            i += len
            return fixed32(v)
        }
        try {
            require(der[i++] == 0x30.toByte()) { "signature encoding" }
            val total = readLen()
            // The outer length must cover exactly the remaining bytes.
            require(i + total == der.size) { "signature encoding" }
            val r = readInt()
            val s = readInt()
            // No bytes may follow s.
            require(i == der.size) { "signature encoding" }
            return r + s
        } catch (e: IndexOutOfBoundsException) {
            throw Bmh3Failure("signature encoding")
        } catch (e: IllegalArgumentException) {
            throw Bmh3Failure("signature encoding")
        }
    }

    /** Rebuild the ASN.1 form JCA verifies, rejecting malformed/out-of-range. */
    fun rawToDer(raw: ByteArray): ByteArray {
        if (raw.size != 64) throw Bmh3Failure("signature length")
        val r = BigInteger(1, raw.copyOf(32))
        val s = BigInteger(1, raw.copyOfRange(32, 64))
        // Each scalar must lie in 1..N−1; zero or too-large values fail before DER is built.
        if (r.signum() <= 0 || s.signum() <= 0 || r >= N || s >= N) {
            throw Bmh3Failure("signature range")
        }
        // Minimal two's complement adds a leading 0 when the high bit is set, giving at most 33
        // bytes, so one-byte short-form lengths suffice here and for the body of at most 70 bytes.
        fun derInt(v: BigInteger): ByteArray {
            val bytes = v.toByteArray()
            return byteArrayOf(0x02, bytes.size.toByte()) + bytes
        }
        val body = derInt(r) + derInt(s)
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

}
