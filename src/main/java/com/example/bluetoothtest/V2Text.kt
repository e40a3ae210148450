/*
 * Cleans untrusted attachment names and MIME type bytes into strings fit for display and storage,
 * falling back to fixed defaults when nothing usable remains.
 */
package com.example.bluetoothtest

import java.text.Normalizer

object V2Text {
    private val MIME = Regex("")

    fun sanitizeName(raw: String): String {
        // Normalising to NFC first makes a letter plus a combining mark one composed code point
        // before filtering and before the byte limit is applied.
        val normalised = Normalizer.normalize(raw, Normalizer.Form.NFC)
        val out = StringBuilder()
        var offset = 0
        while (offset < normalised.length) {
            val code = normalised.codePointAt(offset)
            // Advancing by charCount reads a surrogate pair as one code point.
            offset += Character.charCount(code)
            val type = Character.getType(code)
            // Path separators, NUL, control, format, line and paragraph separator, unassigned,
            // lone surrogate and private-use code points are dropped, not replaced.
            val bad = code == '/'.code || code == '\\'.code || code == 0 ||
                type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt() ||
                type == Character.LINE_SEPARATOR.toInt() || type == Character.PARAGRAPH_SEPARATOR.toInt() ||
                type == Character.UNASSIGNED.toInt() || type == Character.SURROGATE.toInt() ||
                type == Character.PRIVATE_USE.toInt()
            if (!bad) out.appendCodePoint(code)
        }
        var trimmed = out.toString().trimStart(*charArrayOf())
        // Kotlin's toByteArray defaults to UTF-8, so the cap is 96 encoded bytes, and each pass
        // removes one whole code point: 50 two-byte letters (100 bytes) lose two letters to reach
        // 96.
        while (trimmed.toByteArray().size > 96) {
            trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(trimmed.length, -1))
        }
        trimmed = trimmed.trimEnd(*charArrayOf())
        // If filtering removed everything, the name falls back to file.
        return trimmed.ifEmpty { "file" }
    }

    fun sanitizeMime(raw: ByteArray): String {
        // Bytes are signed, so any byte at 0x80 or above is negative and fails the lower bound;
        // space and DEL are rejected as well.
        if (raw.isEmpty() || raw.size > 100 || raw.any { it < 0x21 || it > 0x7e }) {
            return MessagingV2Format.DEFAULT_MIME
        }
        val value = raw.toString(Charsets.US_ASCII)
        // Passing the byte checks is not enough, because the whole value must also match MIME.
        return if (value.matches(MIME)) value else MessagingV2Format.DEFAULT_MIME
    }
}
