package com.example.bluetoothtest

/**
 * The pair of name word-lists, shipped as the frozen assets under `names/`
 * and loaded once at startup.
 *
 * Each word list is exactly 256 lines, lowercase `a–z`, 3–7 letters each,
 * sorted and unique — those rules get enforced on load, so a
 * malformed committed asset fails loudly instead of silently
 * changing index ↔ word mappings.
 *
 * The blocked-pairs list holds one `<adjective> <noun>` pair per line —
 * combinations of otherwise-fine words that add up to something reading
 * badly; the derivation rerolls when it lands on one.
 */
class StrangerNameLists private constructor(
    val adjectives: List<String>,
    val nouns: List<String>,
    private val blocked: Set<Int> = emptySet(),
) {
    /**
     * Both indices are 0..255, so the key is unique per pair; for example, adjective 3 with noun
     * 10 gives 3 * 256 + 10 = 778.
     */
    fun isBlocked(adjectiveIndex: Int, nounIndex: Int): Boolean = adjectiveIndex * SIZE + nounIndex in blocked

    val blockedCount: Int
        get() = blocked.size

    companion object {
        /** The frozen word-list size — 256 words — so every index is exactly one digest byte. */
        const val SIZE = 256

        private val WORD = Regex("[a-z]{3,7}")

        /** @throws IllegalArgumentException if the lists or blocked pairs do not follow the naming rules */
        fun parse(
            adjectives: List<String>,
            nouns: List<String>,
            blockedPairs: List<String> = emptyList(),
        ): StrangerNameLists {
            fun checkWords(name: String, words: List<String>) {
                require(words.size == SIZE) { "$name must hold 256 words" }
                require(words.all { it.matches(WORD) }) { "$name must be a-z, 3-7 letters" }
                // A strict `<` between neighbours enforces order and rejects a repeated word, so
                // each word has exactly one index.
                require(words.zipWithNext().all { (a, b) -> a < b }) { "$name must be sorted and unique" }
            }
            checkWords("adjectives", adjectives)
            checkWords("nouns", nouns)

            val blocked = blockedPairs.map { line ->
                val parts = line.split(' ')
                // Splitting on a single space means a double space or a trailing space gives more
                // than two parts and is rejected.
                require(parts.size == 2) { "A blocked pair is \"adjective noun\"" }
                // `indexOf` gives -1 for an unknown word. Because the words are unique, a found
                // index is unambiguous.
                val adjectiveIndex = adjectives.indexOf(parts[0])
                val nounIndex = nouns.indexOf(parts[1])
                require(adjectiveIndex >= 0 && nounIndex >= 0) {
                    "A blocked pair must use words of the lists: $line"
                }
                // Same key formula as `isBlocked`. Repeated lines collapse in the set.
                adjectiveIndex * SIZE + nounIndex
            }.toSet()

            return StrangerNameLists(adjectives.toList(), nouns.toList(), blocked)
        }

        /** Parses newline-delimited text; an empty line is ignored. */
        fun parseText(
            adjectivesText: String,
            nounsText: String,
            blockedPairsText: String = "",
        ): StrangerNameLists = parse(
            adjectives = adjectivesText.lines().filter { it.isNotEmpty() },
            nouns = nounsText.lines().filter { it.isNotEmpty() },
            blockedPairs = blockedPairsText.lines().filter { it.isNotEmpty() },
        )
    }
}
