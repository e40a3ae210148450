package com.example.bluetoothtest

/**
 * Plain-text formatting helpers for presenting reliability issue summaries. Pure Kotlin, no
 * Android imports.
 */
object ReliabilityText {
    /**
     * The first sentence of [guidance], trimmed — everything up to and including the first `". "`
     * separator. If [guidance] has a newline, only the text before that newline is considered.
     * Returned as is (no ellipsis appended) when no separator is found.
     */
    fun firstSentence(guidance: String): String {
        val trimmed = guidance.trim()
        val newlineIndex = trimmed.indexOf('\n')
        val firstLine = trimmed.substring(0, if (newlineIndex >= 0) newlineIndex else trimmed.length).trim()
        // A space must follow the dot, so "1.5" never splits.
        val sentenceBreak = firstLine.indexOf(". ")
        // The +1 keeps the period: "Turn it on. Retry" gives "Turn it on.".
        return if (sentenceBreak >= 0) firstLine.substring(0, sentenceBreak + 1) else firstLine
    }
}
