package com.example.bluetoothtest

object ContactLabelUniqueness {
    /**
     * Returns the contact label already holding this name, if any.
     * [excluding] is the contact being renamed itself.
     */
    fun conflict(
        candidate: String,
        existing: Collection<String>,
        excluding: String? = null,
        table: ConfusableTable = Confusables.table
    ): String? {
        // A blank candidate never conflicts, so empty names are not reported as duplicates.
        if (candidate.isBlank()) return null
        // Matches by reading under the confusable table rather than exact text; [excluding] is
        // skipped only on exact string equality.
        return existing.firstOrNull { it != excluding && NameTextRules.sameReading(candidate, it, table) }
    }
}
