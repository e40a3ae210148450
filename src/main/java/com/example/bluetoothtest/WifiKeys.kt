package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.spec.InvalidKeySpecException
import java.util.Base64

/**
 * Key derivation and endpoint material of the direct-Wi-Fi upgrade.
 */
object WifiKeys {

    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"
    private const val SSID_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

    // ---- The pinned labels ---------------------------------------------------------------

    private val INFO_KEY = "BluetoothVideoMesh/WifiUpgrade/1/key".ascii()
    private val SALT_HOP = "BluetoothVideoMesh/WifiUpgrade/1/hop".ascii()
    private val LABEL_BIND = "BluetoothVideoMesh/WifiUpgrade/1/bind".ascii()
    private val INFO_G2H = "BluetoothVideoMesh/WifiUpgrade/1/g2h".ascii()
    private val INFO_H2G = "BluetoothVideoMesh/WifiUpgrade/1/h2g".ascii()
    private val DISCOVERY_DOMAIN = "BluetoothVideoMesh/WifiDiscovery/1".ascii()
    private val NATIVE_DOMAIN = "BluetoothVideoMesh/WifiNative/1".ascii()

    private val SVC = "svc".ascii()
    private val PMK = "pmk".ascii()
    private val PORT = "port".ascii()
    private val KNOCK = "knock".ascii()
    private val CHAL = "chal".ascii()
    private val PRE = "pre".ascii()
    private val BIND = "bind".ascii()
    private val SSID = "ssid".ascii()
    private val PSK = "psk".ascii()

    /**
     * Every label is plain ASCII, so its bytes are exactly its characters.
     */
    private fun String.ascii(): ByteArray = toByteArray(Charsets.US_ASCII)

    private fun require32(uw: ByteArray) = require(uw.size == 32) { "UW is 32 bytes" }
    private fun require8(ticket: ByteArray) = require(ticket.size == 8) { "ticket is 8 bytes" }

    /** RFC 4648 base32 (no padding), lowercased — used for the service names. */
    internal fun base32Lower(bytes: ByteArray): String {
        // This is the capacity ceil(bits / 5), 52 for 32 bytes.
        val out = StringBuilder((bytes.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(BASE32[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
            // Keeps only the leftover bits (fewer than 5), so the Int buffer never grows past 12
            // bits.
            buffer = buffer and ((1 shl bits) - 1)
        }
        // The last partial group is zero-filled on the right. A 32-byte digest gives 256 bits: 51
        // full characters plus 1 bit, so 52 characters.
        if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    private fun u64be(value: Long): ByteArray {
        // A negative epoch throws IllegalArgumentException here, in widerServiceName and in
        // nativePmk.
        require(value >= 0) { "epoch is not negative" }
        return ByteBuffer.allocate(8).putLong(value).array()
    }

    // =========================================================================================
    // UW from the epoch's own exporter, and from a hop's two keys
    // =========================================================================================

    /** `UW = Expand(exporter, "…/key", 32)` for a call leg — the exporter IS the PRK. */
    fun uwForCall(exporter: ByteArray): ByteArray {
        require(exporter.size == 32) { "the exporter is 32 bytes" }
        return Bmh3Crypto.expand(exporter, INFO_KEY)
    }

    /**
     * A relayed hop's `UW`: extract a PRK over the two hop keys sorted byte-wise
     * big-endian, then expand with `…/key`. Both endpoints compute the identical bytes —
     * the ordering makes it one well-defined shared secret.
     */
    fun uwForHop(keyA: ByteArray, keyB: ByteArray): ByteArray {
        require(keyA.size == 32 && keyB.size == 32) { "hop keys are 32 bytes" }
        // A negative result means keyA sorts first, and a positive one means keyB does. The
        // magnitude is the first differing bytes' difference, not just ±1.
        val maintained = compareUnsigned(keyA, keyB)
        // The two directional keys of one hop must be distinct.
        require(maintained != 0) { "the two directional keys of a hop differ" }
        // Both peers pass the keys in opposite order but get the same lower ‖ higher input, so
        // they derive the same UW.
        val (lower, higher) = if (maintained < 0) Pair(keyA, keyB) else Pair(keyB, keyA)
        val concatenated = lower + higher
        try {
            val prk = Bmh3Crypto.extract(SALT_HOP, concatenated)
            try {
                return Bmh3Crypto.expand(prk, INFO_KEY)
            } finally {
                // The PRK is zeroed only after expand has returned the UW, and the concatenated
                // keys are zeroed last, even if extract throws.
                prk.fill(0)
            }
        } finally {
            concatenated.fill(0)
        }
    }

    /**
     * Lexicographic byte order of two equal-length arrays, branch-free (no
     * data-dependent jump on the bytes).
     */
    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        var decided = 0
        for (i in a.indices) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            // The mask is all ones only while no difference has been seen, so the first differing
            // byte's difference sticks and later bytes add nothing. For [1,5] against [1,3] the
            // result is 2.
            val mask = (decided or (-decided)).shr(31).inv()
            decided = decided or (d and mask)
        }
        return decided
    }

    // =========================================================================================
    // The per-ticket PRFs
    // =========================================================================================

    /** The per-epoch service name: `"m" + base32(HMAC-SHA256(UW, "svc" ‖ ticket))[0..15]` lowercased. */
    fun serviceName(uw: ByteArray, ticket: ByteArray): String {
        require32(uw); require8(ticket)
        val digest = Bmh3Crypto.hmac(uw, SVC, ticket)
        // Only the first 75 bits of the digest are used, so the name is always 16 characters.
        return "m" + base32Lower(digest).take(15)
    }

    /** The 32-byte PMK — its own label, never the raw `UW`. */
    fun pmk(uw: ByteArray, ticket: ByteArray): ByteArray {
        require32(uw); require8(ticket)
        return Bmh3Crypto.hmac(uw, PMK, ticket)
    }

    /** `49152 + (u32be(HMAC-SHA256(UW, "port" ‖ ticket)[0..3]) mod 16384)`. */
    fun port(uw: ByteArray, ticket: ByteArray): Int {
        require32(uw); require8(ticket)
        val digest = Bmh3Crypto.hmac(uw, PORT, ticket)
        var value = 0L
        // A Long holds the unsigned 32-bit value. Bytes 00 00 40 01 give 16385, and 16385 mod
        // 16384 = 1, so the port is 49153.
        for (i in 0 until 4) value = (value shl 8) or (digest[i].toLong() and 0xFF)
        // The result is always in 49152..65535.
        return 49152 + (value % 16384L).toInt()
    }

    /** `knock = gN ‖ HMAC-SHA256(UW, "knock" ‖ ticket ‖ gN)[0..15]`. */
    fun knock(uw: ByteArray, ticket: ByteArray, gN: ByteArray): ByteArray {
        require32(uw); require8(ticket)
        require(gN.size == 16) { "the knock nonce is 16 bytes" }
        // The 32-byte HMAC is truncated to its first 16 bytes, so the knock is always 32 bytes.
        val tag = Bmh3Crypto.hmac(uw, KNOCK, ticket, gN).copyOf(16)
        return gN + tag
    }

    /** `aware-challenge = cN ‖ HMAC-SHA256(UW, "chal" ‖ ticket ‖ gN ‖ cN)[0..15]`. */
    fun awareChallenge(uw: ByteArray, ticket: ByteArray, gN: ByteArray, c: ByteArray): ByteArray {
        require32(uw); require8(ticket)
        require(gN.size == 16 && c.size == 16) { "the challenge nonces are 16 bytes" }
        val tag = Bmh3Crypto.hmac(uw, CHAL, ticket, gN, c).copyOf(16)
        return c + tag
    }

    /**
     * Verify a received knock against THIS phone's `UW` for the labelled ticket. A knock
     * under another call's `UW` simply does not match.
     */
    fun knockMatches(uw: ByteArray, ticket: ByteArray, received: ByteArray): Boolean {
        // This returns false for a wrong size instead of letting knock's require throw. The first
        // 16 bytes are taken as the peer's gN.
        if (received.size != 32) return false
        // The whole 32-byte knock is rebuilt and compared in constant time, so a bad nonce or tag
        // both just yield false.
        return Bmh3Crypto.constantTimeEquals(knock(uw, ticket, received.copyOfRange(0, 16)), received)
    }

    /** Verify a received aware-challenge echoing the given `gN` (a mismatched echo fails). */
    fun challengeMatches(uw: ByteArray, ticket: ByteArray, gN: ByteArray, received: ByteArray): Boolean {
        // A wrong-sized gN or frame also gives false here rather than an exception.
        if (gN.size != 16 || received.size != 32) return false
        return Bmh3Crypto.constantTimeEquals(awareChallenge(uw, ticket, gN, received.copyOfRange(0, 16)), received)
    }

    /**
     * The direct SSID: `"DIRECT-"` + 2 chars + `"-"` + 6 chars, each char picked from
     * `HMAC(UW, "ssid" ‖ ticket)` as `u16be mod 31` over the 31-char alphabet
     * `abcdefghjkmnpqrstuvwxyz23456789` (no `i l o 0 1`).
     */
    fun directSsid(uw: ByteArray, ticket: ByteArray): String {
        require32(uw); require8(ticket)
        val d = Bmh3Crypto.hmac(uw, SSID, ticket)
        fun idx(i: Int): Char =
            SSID_ALPHABET[(((d[2 * i].toInt() and 0xFF) shl 8) or (d[2 * i + 1].toInt() and 0xFF)) % 31]
        val head = "" + idx(0) + idx(1)
        val tail = "" + idx(2) + idx(3) + idx(4) + idx(5) + idx(6) + idx(7)
        return "DIRECT-$head-$tail"
    }

    /** `base64url(HMAC-SHA256(UW, "psk" ‖ ticket), no '=' padding)` truncated to 43 chars. */
    fun directPsk(uw: ByteArray, ticket: ByteArray): String {
        require32(uw); require8(ticket)
        val digest = Bmh3Crypto.hmac(uw, PSK, ticket)
        try {
            // 32 bytes encode to ceil(256 / 6) = 43 unpadded characters, so take(43) keeps the
            // whole encoding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(43)
        } finally {
            digest.fill(0)
        }
    }

    fun directCredentials(uw: ByteArray, ticket: ByteArray) =
        DirectCredentials(directSsid(uw, ticket), directPsk(uw, ticket))

    // =========================================================================================
    // The wider discovery name
    // =========================================================================================

    /** `"m" + base32(SHA256("BluetoothVideoMesh/WifiDiscovery/1" ‖ u64be(epoch)))[0..15]` lowercased. */
    fun widerServiceName(epoch: Long): String {
        // This depends only on the epoch, so every phone computes the same name without any UW.
        val digest = Bmh3Crypto.sha256(DISCOVERY_DOMAIN + u64be(epoch))
        return "m" + base32Lower(digest).take(15)
    }

    // =========================================================================================
    // The native mode
    // =========================================================================================

    /** `pmkN = HMAC-SHA256(SHA256("BluetoothVideoMesh/WifiNative/1" ‖ u64be(epoch)), "pmk" ‖ nonceN)`. */
    fun nativePmk(epoch: Long, nonce: ByteArray): ByteArray {
        require(nonce.size == 8) { "nonce is 8 bytes" }
        val derived = Bmh3Crypto.sha256(NATIVE_DOMAIN + u64be(epoch))
        return Bmh3Crypto.hmac(derived, PMK, nonce)
    }

    // =========================================================================================
    // pre / TH / bind keys
    // =========================================================================================

    /** `HMAC-SHA256(UW, "pre" ‖ ticket ‖ cN ‖ leB ‖ N2)[0..15]` — truncated to the tag half. */
    fun pre(uw: ByteArray, ticket: ByteArray, challenge: ByteArray, ephemeral: ByteArray, nonce: ByteArray): ByteArray {
        require32(uw); require8(ticket)
        // This has no message, so a wrong size throws a plain IllegalArgumentException.
        require(challenge.size == 16 && ephemeral.size == 65 && nonce.size == 32)
        return Bmh3Crypto.hmac(uw, PRE, ticket, challenge, ephemeral, nonce).copyOf(16)
    }

    /** Checks frame 2's `PRE` against the one derived from its own fields and the challenge. */
    fun preMatches(uw: ByteArray, frame2: Bwu1Frame2, challenge: ByteArray): Boolean =
        Bmh3Crypto.constantTimeEquals(
            pre(uw, frame2.ticket, challenge, frame2.ephemeral, frame2.nonce),
            frame2.pre,
        )

    /**
     * The transcript hash:
     * `th = SHA256(LABEL_BIND ‖ 0x00 ‖ frame1 ‖ frame2 ‖ frame3)`.
     */
    fun transcriptHash(frame1: ByteArray, frame2: ByteArray, frame3: ByteArray): ByteArray =
        Bmh3Crypto.sha256(LABEL_BIND + byteArrayOf(0x00) + frame1 + frame2 + frame3)

    /** Key agreement between our private key and the peer's public point. */
    @Throws(
        Bmh3Failure::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    fun dh(privateKey: PrivateKey, peerPoint: ByteArray): ByteArray = Bmh3Crypto.agree(privateKey, peerPoint)

    /** `bindSalt = HMAC-SHA256(UW, "bind" ‖ ticket ‖ th)` — 32 bytes. */
    fun bindSalt(uw: ByteArray, ticket: ByteArray, th: ByteArray): ByteArray {
        require32(uw); require8(ticket)
        return Bmh3Crypto.hmac(uw, BIND, ticket, th)
    }

    /** `bindPrk = HMAC-SHA256(bindSalt, dh)` — RFC 5869 Extract with the DH secret as the IKM. */
    fun bindPrk(salt: ByteArray, dh: ByteArray): ByteArray = Bmh3Crypto.extract(salt, dh)

    /**
     * The two directional keys from the `bindPrk`:
     * `g2h = Expand(bindPrk, "…/g2h", 32)`, `h2g = Expand(bindPrk, "…/h2g", 32)`.
     * The label is the direction: one PRK, two non-interchangeable keys.
     * The derived arrays and the PRK are wiped afterwards.
     */
    fun carrierKeys(prk: ByteArray): WifiBindKeys {
        val g2h = Bmh3Crypto.expand(prk, INFO_G2H)
        val h2g = Bmh3Crypto.expand(prk, INFO_H2G)
        // The keys object is built before g2h and h2g are zeroed.
        val keys = WifiBindKeys(g2h, h2g)
        g2h.fill(0)
        h2g.fill(0)
        // The caller's PRK array is zeroed here, so it cannot be used after this call.
        prk.fill(0)
        return keys
    }

    /**
     * The whole derivation in one call: bind salt from `UW`, ticket and transcript hash,
     * extract with the DH secret, then expand into the [WifiBindKeys].
     */
    fun bindKeys(uw: ByteArray, ticket: ByteArray, th: ByteArray, dh: ByteArray): WifiBindKeys {
        val salt = bindSalt(uw, ticket, th)
        // The PRK from bindPrk is only referenced here and is zeroed inside carrierKeys.
        val keys = carrierKeys(bindPrk(salt, dh))
        salt.fill(0)
        return keys
    }
}
