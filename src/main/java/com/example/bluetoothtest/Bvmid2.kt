package com.example.bluetoothtest

/**
 * Strict parser and encoder for the hexadecimal BVMID2 token.
 *
 * One mandatory format - see [encode]. Encoding always uses uppercase hex.
 */
object Bvmid2 {
    const val MAGIC = "BVMID2"

    /** Canonical encoding: `BVMID2.[FPUH].[KQRH].[RDIH]`. */
    fun encode(payload: Bvmid2Payload): String = listOf(
        MAGIC,
        payload.fingerprint.hex.uppercase(),
        payload.kQr.hex().uppercase(),
        payload.rdi.hex().uppercase(),
    ).joinToString(".")

    /**
     * Strict parse; throws [Bvmid2FormatException] tagged with a structural reason
     * (magic/version/count/length/alphabet/mixed case/zero secret).
     *
     * Acceptance rules:
     * - exactly this format (magic, separator, field count and length fixed),
     * - hexadecimal alphabet only,
     * - one case throughout - no case mixing,
     * - an all-zero secret is refused.
     */
    fun parse(text: String): Bvmid2Payload {
        val trimmed = text.trim()
        val parts = trimmed.split('.')
        // The magic is checked before the field count. So "BVMID3.x" reports "other version", not
        // "field count".
        if (parts.firstOrNull() != MAGIC) {
            throw Bvmid2FormatException(
                if (parts.firstOrNull()?.startsWith("BVMID") == true) "other version" else "other magic"
            )
        }
        if (parts.size != 4) throw Bvmid2FormatException("field count")
        val (fpH, kqrH, rdiH) = parts.drop(1)
        // 64 hex characters are 32 bytes and 12 are 6, matching Bvmid2Payload's require. Even
        // lengths keep unhex in bounds.
        if (fpH.length != 64 || kqrH.length != 64 || rdiH.length != 12) {
            throw Bvmid2FormatException("length")
        }

        val body = fpH + kqrH + rdiH
        // Must precede unhex: toInt(16) would also accept sign characters such as "+1".
        if (body.any { it !in '0'..'9' && it !in 'A'..'F' && it !in 'a'..'f' }) {
            throw Bvmid2FormatException("alphabet")
        }
        // Case is judged over all three fields together. A body made only of digits passes.
        if (body.any { it in 'A'..'F' } && body.any { it in 'a'..'f' }) {
            throw Bvmid2FormatException("mixed case")
        }

        // A zero secret is refused.
        val kqr = kqrH.unhex()
        if (kqr.all { it == 0.toByte() }) throw Bvmid2FormatException("zero secret")

        // Lowercasing makes upper- and lowercase tokens parse to equal payloads. encode always
        // emits uppercase.
        return Bvmid2Payload(
            fingerprint = IdentityFingerprint.fromHex(fpH.lowercase()),
            kQr = kqr,
            rdi = rdiH.unhex(),
        )
    }

    /** Scan sites: wrong input is not an exception, it's a "no". */
    fun tryParse(text: String): Bvmid2Payload? =
        runCatching { parse(text) }.getOrNull()

    /**
     * Does the input look like a BVMID2 token at all (magic + separator)?
     */
    fun looksLikeBvmid2(text: String): Boolean = text.trim().startsWith(MAGIC + ".")

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun String.unhex(): ByteArray =
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
