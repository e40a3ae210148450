package com.example.bluetoothtest

import java.text.Normalizer

/**
 * The rules that keep a display name readable. They take the look-alike mapping
 * [Confusables] and the word lists as parameters.
 */
object NameTextRules {
    const val REASON = "reserved_form"

    /** True when [reason] finds a rule that turns the text down. */
    fun isReserved(
        text: String,
        lists: StrangerNameLists? = currentLists(),
        table: ConfusableTable = Confusables.table,
    ): Boolean = reason(text, lists, table) != null

    /**
     * Gives the name of the rule that turned it down and null when nothing was clear.
     */
    fun reason(
        text: String,
        lists: StrangerNameLists? = currentLists(),
        table: ConfusableTable = Confusables.table,
    ): String? = when {
        // codePointAt(0) throws on an empty string, so text must hold at least one character. The
        // other tilde forms are refused only at either end.
        text.codePointAt(0) in TILDES || text.codePointBefore(text.length) in TILDES ->
            "tilde at an end"
        // The ASCII tilde is refused anywhere, not only at an end. The rules run top to bottom, so
        // the first match names the reason.
        text.codePoints().anyMatch { it == '~'.code || it in SYMBOLS } -> "mark character"
        // Only a dash with a space on each side counts. "a-b" passes.
        text.contains(" - ") || text.contains(SEEN_SEPARATOR) -> "separator"
        // Left for last as the costliest check. It is skipped when no lists are loaded.
        lists != null && matchesGeneratedName(text, lists, table) -> "generated name"
        else -> null
    }

    /**
     * True when this reads like the name this app makes for a stranger: an adjective
     * from the lists followed by a noun from the lists.
     */
    fun looksLikeGeneratedName(
        text: String,
        lists: StrangerNameLists? = currentLists(),
        table: ConfusableTable = Confusables.table,
    ): Boolean = lists != null && matchesGeneratedName(text, lists, table)

    /** The skeleton of the text and the skeleton of its lower-case form. */
    fun readings(text: String, table: ConfusableTable = Confusables.table): Set<String> {
        // Leading and trailing spaces never change a reading.
        val trimmed = text.trim()
        // Two readings, because the table may map a letter and its lower-case form differently.
        return setOf(
            table.skeleton(trimmed).lowercase(),
            table.skeleton(trimmed.lowercase()).lowercase(),
        )
    }

    /**
     * Blank text never matches, not even other blank text, although both would give the same empty
     * reading.
     */
    fun sameReading(a: String, b: String, table: ConfusableTable = Confusables.table): Boolean =
        a.isNotBlank() && b.isNotBlank() && readings(a, table).intersect(readings(b, table)).isNotEmpty()

    /**
     * Readings that leave out the characters between words. Generated names are
     * checked against these, so a separator cannot hide one.
     */
    fun reducedReadings(text: String, table: ConfusableTable = Confusables.table): Set<String> {
        val trimmed = text.trim()
        return setOf(
            reducedSkeleton(trimmed, table),
            reducedSkeleton(trimmed.lowercase(), table),
        )
    }

    /**
     * The lower-case skeleton with whitespace, punctuation, math symbols and modifier
     * symbols left out, so words joined by any of these read as one.
     */
    fun reducedSkeleton(text: String, table: ConfusableTable = Confusables.table): String {
        // The skeleton is taken before lower-casing, and NFC then joins base letters with their
        // marks so the filter sees whole characters.
        val skeleton = table.skeleton(text.trim()).lowercase()
        return buildString(skeleton.length) {
            Normalizer.normalize(skeleton, Normalizer.Form.NFC).codePoints().forEach { cp ->
                val punctuationOrSpace = Character.isWhitespace(cp) || Character.isSpaceChar(cp) ||
                    when (Character.getType(cp).toByte()) {
                        Character.DASH_PUNCTUATION,
                        Character.START_PUNCTUATION,
                        Character.END_PUNCTUATION,
                        Character.CONNECTOR_PUNCTUATION,
                        Character.OTHER_PUNCTUATION,
                        Character.MATH_SYMBOL,
                        Character.MODIFIER_SYMBOL,
                        Character.INITIAL_QUOTE_PUNCTUATION,
                        Character.FINAL_QUOTE_PUNCTUATION,
                        -> true

                        else -> false
                    }
                if (!punctuationOrSpace) appendCodePoint(cp)
            }
        }
    }

    /**
     * May be null, and then the generated-name rule is not applied.
     */
    private fun currentLists(): StrangerNameLists? = StrangerNames.currentListsForRules()

    private fun matchesGeneratedName(
        text: String,
        lists: StrangerNameLists,
        table: ConfusableTable,
    ): Boolean {
        val cache = skeletonsFor(lists, table)
        // The adjective must be a strict prefix with the rest exactly a noun. With "brave" and
        // "otter" in the lists, "braveotter" matches, while "brave" alone does not.
        return reducedReadings(text, table).any { reading ->
            reading.isNotEmpty() && cache.adjectives.any { adjective ->
                reading.length > adjective.length && reading.startsWith(adjective) &&
                    reading.substring(adjective.length) in cache.nouns
            }
        }
    }

    private fun skeletonsFor(lists: StrangerNameLists, table: ConfusableTable): SkeletonCache {
        // The cache is keyed by the identity of the lists and the table, not their contents. A new
        // lists object forces a rebuild.
        cache?.takeIf { it.lists === lists && it.table === table }?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so that racing callers build only once.
            cache?.takeIf { it.lists === lists && it.table === table }
                ?: SkeletonCache(
                    lists = lists,
                    table = table,
                    adjectives = lists.adjectives.map { reducedSkeleton(it, table) },
                    nouns = lists.nouns.mapTo(mutableSetOf()) { reducedSkeleton(it, table) },
                ).also { cache = it }
        }
    }

    /**
     * Volatile so the lock-free read above sees what was written under the lock.
     */
    @Volatile
    private var cache: SkeletonCache? = null

    private class SkeletonCache(
        val lists: StrangerNameLists,
        val table: ConfusableTable,
        val adjectives: List<String>,
        val nouns: Set<String>,
    )

    private val TILDES = setOf(
        0x7E, // ASCII tilde
        0x223C, // TILDE OPERATOR
        0xFF5E, // FULLWIDTH TILDE
        0x02DC, // SMALL TILDE
        0x2053, // SWUNG DASH
        0x301C, // WAVE DASH
    )

    /** Symbols that may not appear anywhere in a name. */
    private val SYMBOLS = setOf(
        0x1F6E1, // SHIELD
        0x1F512, // LOCK
        0x1F513, // OPEN LOCK
        0x1F510, // CLOSED LOCK WITH KEY
        0x1F50F, // LOCK WITH INK PEN
    )

    /**
     * A comma or one of the listed dot characters, then optional whitespace, then "seen" in any
     * case.
     */
    private val SEEN_SEPARATOR = Regex("[,\u00b7\u0387\u2027\u2219\u22c5\u30fb\uff65]\\s*seen", RegexOption.IGNORE_CASE)
}
