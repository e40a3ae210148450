package com.example.bluetoothtest

import java.io.InputStream
import java.text.Normalizer

/**
 * Maps visually-confusable code points to a canonical skeleton, for comparing sender names across
 * scripts (UTS #39). When the full data table is absent at runtime, [Confusables] falls back to the
 * small [MINIMAL] table below, so comparison never becomes unavailable.
 *
 * A skeleton is computed by NFD-decomposing, dropping ignorable code points (format characters,
 * variation selectors, the combining grapheme joiner), replacing each remaining code point that has
 * a mapping with its target sequence (code points without a mapping are kept as-is), and
 * NFD-normalizing the result.
 */
class ConfusableTable(private val map: Map<Int, IntArray>) {

    /**
     * Count of mapped source code points; Confusables uses it to tell a loaded table from MINIMAL.
     */
    val size: Int get() = map.size

    /** @return the UTS #39 skeleton of [text]. */
    fun skeleton(text: String): String {
        // Decompose first so a precomposed letter yields its base letter, which can then be
        // mapped, plus its marks.
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        val sb = StringBuilder(decomposed.length)
        decomposed.codePoints().forEach { cp ->
            if (isIgnorable(cp)) return@forEach
            val mapped = map[cp]
            // One source code point may expand to several targets.
            if (mapped == null) sb.appendCodePoint(cp) else for (t in mapped) sb.appendCodePoint(t)
        }
        // Mapped targets may themselves be decomposable, so normalize again to keep skeletons
        // comparable.
        return Normalizer.normalize(sb.toString(), Normalizer.Form.NFD)
    }

    companion object {
        /** Code points dropped from a skeleton: format characters, variation selectors, CGJ. */
        private fun isIgnorable(cp: Int): Boolean {
            val type = Character.getType(cp)
            return type == Character.FORMAT.toInt() || // ZWJ, BOM, bidi controls
                cp in 0xFE00..0xFE0F ||             // variation selectors
                cp in 0xE0100..0xE01EF ||           // variation selector supplement
                cp == 0x034F                        // combining grapheme joiner
        }

        /** Build a table from CLDR/UTS #39 `confusables.txt` lines: `from to1 to2 ...` with `#` comments. */
        fun parse(lines: Sequence<String>): ConfusableTable {
            val map = HashMap<Int, IntArray>(8192)
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                // Only spaces separate fields; runs of spaces collapse, but a tab leaves an
                // unparsable field.
                val fields = line.split(' ').filter { it.isNotEmpty() }
                if (fields.size < 2) continue
                // A line whose source is not hex is skipped; a repeated source overwrites the
                // earlier entry.
                val from = fields[0].toIntOrNull(16) ?: continue
                val to = fields.drop(1).mapNotNull { it.toIntOrNull(16) }
                // A line with any unparsable target is skipped.
                if (to.size != fields.size - 1) continue
                map[from] = to.toIntArray()
            }
            return ConfusableTable(map)
        }

        /**
         * The sequence is fully consumed inside useLines, so the table is complete before the
         * reader closes.
         */
        fun parse(stream: InputStream): ConfusableTable =
            stream.bufferedReader().useLines { parse(it) }

        /**
         * A conservative built-in table of common cross-script lookalikes (Cyrillic/Greek letters
         * vs Latin), used only when the full table is absent. Its [ConfusableTable.size] stays far
         * below the loaded threshold so [Confusables] prefers a loaded file when it resolves.
         */
        val MINIMAL: ConfusableTable by lazy {
            // Each Char becomes a one-code-point target; the map is made mutable so the digit
            // entries can be added.
            val pairs = mapOf(
                // Cyrillic → Latin (lowercase/uppercase lookalikes).
                0x0430 to 'a', 0x0435 to 'e', 0x043E to 'o', 0x0440 to 'p', 0x0441 to 'c',
                0x0443 to 'y', 0x0445 to 'x', 0x0456 to 'i', 0x0458 to 'j', 0x0455 to 's',
                0x0501 to 'd', 0x051B to 'q', 0x051D to 'w', 0x04BB to 'h', 0x04CF to 'l',
                0x0410 to 'A', 0x0412 to 'B', 0x0415 to 'E', 0x041A to 'K', 0x041C to 'M',
                0x041D to 'H', 0x041E to 'O', 0x0420 to 'P', 0x0421 to 'C', 0x0422 to 'T',
                0x0425 to 'X', 0x0406 to 'l', 0x0408 to 'J', 0x0405 to 'S',
                // Greek → Latin.
                0x03BF to 'o', 0x03BD to 'v', 0x03B9 to 'i', 0x0391 to 'A', 0x0392 to 'B',
                0x0395 to 'E', 0x0396 to 'Z', 0x0397 to 'H', 0x0399 to 'l', 0x039A to 'K',
                0x039C to 'M', 0x039D to 'N', 0x039F to 'O', 0x03A1 to 'P', 0x03A4 to 'T',
                0x03A5 to 'Y', 0x03A7 to 'X',
            ).mapValues { intArrayOf(it.value.code) }.toMutableMap()
            // Letter/digit lookalikes: capital I, digit 1 and pipe map to lowercase l,
            // and digit 0 maps to Latin capital O.
            pairs[0x49] = intArrayOf(0x6C) // I → l
            pairs[0x31] = intArrayOf(0x6C) // 1 → l
            pairs[0x7C] = intArrayOf(0x6C) // | → l
            pairs[0x30] = intArrayOf(0x4F) // 0 → O
            ConfusableTable(pairs)
        }
    }
}
