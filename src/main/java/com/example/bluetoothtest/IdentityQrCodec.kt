/*
 * Converts an identity payload to and from a three-field dot-separated text: version tag,
 * uppercase hex fingerprint, and the display name as unpadded base64url of its UTF-8 bytes. Both
 * directions run the name through normalizeName, so encode and parse accept the same set of names.
 * parse checks cheap structural rules first (length, field count, tag), then the fingerprint, then
 * the name's alphabet, decoding, canonical form and UTF-8, and turns every failure into
 * IdentityQrFormatException. tryParse wraps parse and returns null on failure.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer
import java.util.Base64
import java.util.Locale

object IdentityQrCodec {

    const val MAGIC = "BVMID1"

    const val MAX_NAME_BYTES = 64

    /**
     * Checked before splitting, so oversized input is rejected without further work.
     */
    private const val MAX_TEXT_CHARS = 160

    private val REJECTED_TYPES = setOf(
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
        Character.UNASSIGNED.toInt(),
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt()
    )

    /** 规范化并编码；若名字为空、含非法字符或超长则抛 [IllegalArgumentException]。 */
    fun encode(payload: IdentityQrPayload): String {
        val name = normalizeName(payload.displayName)
        val encodedName = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(name.toByteArray(Charsets.UTF_8))
        return "$MAGIC.${payload.fingerprint.hex.uppercase(Locale.ROOT)}.$encodedName"
    }

    /**
     * 解析二维码文本。任何格式问题（版本/长度/分隔/编码/指纹/名字）都抛 [IdentityQrFormatException]，
     * 不返回 null——扫码结果要么是一个完整合法的身份码，要么明确失败。
     */
    fun parse(text: String): IdentityQrPayload {
        if (text.length > MAX_TEXT_CHARS) throw IdentityQrFormatException("QR text is too long")

        val parts = text.split('.')
        if (parts.size != 3) throw IdentityQrFormatException("QR text must have three fields")
        if (parts[0] != MAGIC) throw IdentityQrFormatException("Not an identity QR code or unsupported version")

        // 指纹：须全为大写或全为小写十六进制字符，不接受 0x 前缀
        val hexPart = parts[1]
        // Rejects only if the text fails both alphabets: "ab" and "AB" pass, "aB" or "0x1f" fails.
        // An empty field passes here and is left to fromHex.
        if (hexPart.any { it !in '0'..'9' && it !in 'A'..'F' } &&
            hexPart.any { it !in '0'..'9' && it !in 'a'..'f' }
        ) {
            throw IdentityQrFormatException("Malformed fingerprint")
        }
        val fingerprint = try {
            IdentityFingerprint.fromHex(hexPart.lowercase(Locale.ROOT))
        } catch (_: Throwable) {
            throw IdentityQrFormatException("Malformed fingerprint")
        }

        // 显示名：先做字符集校验，再做 Base64 规范解码
        val encodedPart = parts[2]
        // '=' is outside this alphabet, so padded input is rejected before decoding.
        if (encodedPart.any { ch ->
                ch !in 'A'..'Z' && ch !in 'a'..'z' && ch !in '0'..'9' && ch != '-' && ch != '_'
            }
        ) {
            throw IdentityQrFormatException("Malformed display name encoding")
        }
        val nameBytes = try {
            Base64.getUrlDecoder().decode(encodedPart)
        } catch (_: Throwable) {
            throw IdentityQrFormatException("Malformed display name encoding")
        }
        // 规范往返校验：解码后必须能以相同字符集重新编码为原串
        val recoded = Base64.getUrlEncoder().withoutPadding().encodeToString(nameBytes)
        // Different texts that decode to the same bytes fail here, because re-encoding must
        // reproduce the field exactly.
        if (recoded != encodedPart) throw IdentityQrFormatException("Non-canonical display name encoding")

        val nameText = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(nameBytes))
                .toString()
        } catch (e: CharacterCodingException) {
            throw IdentityQrFormatException("Display name is not valid UTF-8")
        }
        // The require message from normalizeName becomes the format exception's message.
        val displayName = try {
            normalizeName(nameText)
        } catch (e: Throwable) {
            throw IdentityQrFormatException(e.message ?: "Bad name")
        }

        return IdentityQrPayload(fingerprint, displayName)
    }

    /** 与 [parse] 相同，但失败时返回 null 而不抛出。 */
    fun tryParse(text: String): IdentityQrPayload? = try {
        parse(text)
    } catch (_: Throwable) {
        null
    }

    /**
     * 规范化用户输入的显示名。仅做 NFC；拒绝空白、超过 [MAX_NAME_BYTES]、
     * 以及控制/格式/私有区/代理项/未分配/行段落分隔的字符。
     */
    fun normalizeName(name: String): String {
        // NFC runs before the byte limit, so "e" plus a combining acute (3 bytes) is counted as
        // "é" (2 bytes).
        val normalized = Normalizer.normalize(name, Normalizer.Form.NFC)
        require(normalized.isNotBlank()) { "Display name is empty" }
        require(normalized.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES) {
            "Display name exceeds $MAX_NAME_BYTES bytes"
        }
        // Iterating code points checks a supplementary character as one unit; an unpaired
        // surrogate is typed SURROGATE and rejected.
        normalized.codePoints().forEach { codePoint ->
            checkCodePoint(codePoint)
        }
        return normalized
    }

    private fun checkCodePoint(codePoint: Int) {
        require(Character.getType(codePoint) !in REJECTED_TYPES) {
            "Display name contains a control, format, private-use or unassigned character"
        }
    }
}
