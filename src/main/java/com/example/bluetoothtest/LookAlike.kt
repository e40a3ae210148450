package com.example.bluetoothtest

import java.util.Locale

/**
 * Detects roster names that look alike while being different strings.
 * Names are compared by their confusable skeleton (from [ConfusableTable]),
 * trimmed and lower-cased, so look-alike spellings collide. Identical and
 * blank names are never reported.
 */
object LookAlike {

    /** @return an existing roster name confusable with [name], if any. */
    fun find(
        name: String,
        others: Collection<String>,
        table: ConfusableTable = Confusables.table,
    ): String? {
        val key = key(name, table)
        // A blank name has an empty key and matches nothing, so blank names never collide with
        // each other.
        if (key.isEmpty()) return null
        // Identical strings are skipped, and the first confusable name found in iteration order is
        // returned.
        return others.firstOrNull { it != name && it.isNotBlank() && key(it, table) == key }
    }

    private fun key(text: String, table: ConfusableTable): String =
        table.skeleton(text.trim()).lowercase(Locale.ROOT)
}
