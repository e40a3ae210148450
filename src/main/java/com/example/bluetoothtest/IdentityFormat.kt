package com.example.bluetoothtest

/**
 * Human-readable display forms of identity values.
 */
object IdentityFormat {
    /** `0B18 0518 7E44 84B9` blocks of four, up to [groupsPerLine] blocks per
     *  line. Any non-alphanumeric character in [hex] is dropped and the rest is
     *  upper-cased. */
    fun groupedHex(hex: String, groupsPerLine: Int = 4): String {
        // e.g. "0b18-0518-7e" → "0B180518 7E" → "0B18 0518 7E". A trailing block shorter than four
        // is kept as is.
        val clean = hex.filter { it.isLetterOrDigit() }.uppercase()
        return clean.chunked(4).chunked(groupsPerLine)
            .joinToString("\n") { line -> line.joinToString(" ") }
    }

    /** The leading [groups] blocks of four — the at-a-glance compare form
     *  (`0B18 0518`). */
    fun shortHex(hex: String, groups: Int = 2): String {
        // There is no length check, so a short input yields fewer or shorter blocks.
        val d = hex.filter { it.isLetterOrDigit() }.uppercase()
        return d.chunked(4).take(groups).joinToString(" ")
    }

    /** `13437 55207 …` — a decimal code in groups of five, [groupsPerLine]
     *  groups to a line. A value that is not made only of digits and
     *  whitespace, or has no digits, comes back unchanged. */
    fun groupedDigits(code: String, groupsPerLine: Int = 4): String {
        val digits = code.filter { it.isDigit() }
        // Only whitespace may accompany the digits. Any other character returns the input
        // unchanged rather than a partly filtered code.
        if (digits.length != code.filterNot { it.isWhitespace() }.length || digits.isEmpty()) {
            return code
        }
        return digits.chunked(5).chunked(groupsPerLine)
            .joinToString("\n") { line -> line.joinToString(" ") }
    }
}
