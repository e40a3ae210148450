package com.example.bluetoothtest

/**
 * The identity handle: a node prefix (12 hex characters, 48 bits) rendered as
 * ten Crockford base32 symbols, with two zero pad bits, in two five-symbol
 * blocks. Ambiguous glyphs are substituted at parse time.
 */
object IdentityHandle {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private const val PLACEHOLDER = "-----"

    /** The canonical display form: twelve hex characters of [prefixHex]
     *  (`nodePrefixHex` — six bytes) → `32MR7-AZA4C`. A missing or non-hex prefix yields a
     *  full-width dashed placeholder. */
    fun fromPrefixHex(prefixHex: String): String {
        val hex = prefixHex.filter { it.isLetterOrDigit() }.take(12)
        // Separators are dropped and input beyond twelve characters is cut off. Anything else
        // yields an 11-character dashed placeholder, the width of a handle.
        if (hex.length != 12 || !hex.all { it.digitToIntOrNull(16) != null }) return "-----------"
        // Fifty bits are exactly ten 5-bit symbols, read from the top, e.g. prefix "000000000001"
        // → bits 4 → "00000-00004".
        val bits = hex.toLong(16) shl 2 // 48 bits → 50 (two zero pad bits)
        val symbols = (9 downTo 0).map { i -> ALPHABET[((bits ushr (i * 5)) and 31L).toInt()] }
        return symbols.take(5).joinToString("") + "-" + symbols.drop(5).joinToString("")
    }

    /**
     * The prefix hex (12 chars), or null if [text] is not a well-formed
     * handle. Case-insensitive; the base32 substitutions (`i l → 1`, `o → 0`)
     * are applied.
     */
    fun parse(text: String): String? {
        val symbols = canonicalSymbols(text) ?: return null
        // Separators are already removed, so dash position is not checked, only the count of ten.
        if (symbols.length != 10) return null
        var bits = 0L
        // indexOf is never -1 here, because canonicalSymbols admits only alphabet characters.
        for (c in symbols) bits = (bits shl 5) or ALPHABET.indexOf(c).toLong()
        // Rejecting non-zero pad bits gives each prefix exactly one valid handle.
        if (bits and 0b11L != 0L) return null // two pad bits MUST be zero
        // Zero-padded lowercase, e.g. "00000-00004" → "000000000001".
        return "%012x".format(bits ushr 2)
    }

    /** The canonical symbols of a five-symbol short handle, or null otherwise. */
    fun parseShort(text: String): String? =
        canonicalSymbols(text)?.takeIf { it.length == 5 }

    /** Parses [text] and renders it back in the canonical display form. */
    fun canonical(text: String): String? = parse(text)?.let { fromPrefixHex(it) }

    /** Strips separators and applies base32 glyph substitutions, or null on any
     *  character outside the alphabet — shared by [parse] and [parseShort]. */
    private fun canonicalSymbols(text: String): String? {
        val out = StringBuilder()
        for (c in text) {
            // Spaces and dashes may appear anywhere and in any number. I, L and O are mapped
            // before the alphabet check because the alphabet lacks them, and U is rejected.
            when (val u = c.uppercaseChar()) {
                ' ', '-' -> Unit
                'I', 'L' -> out.append('1')
                'O' -> out.append('0')
                else -> {
                    if (u !in ALPHABET) return null
                    out.append(u)
                }
            }
        }
        return out.toString()
    }
}
