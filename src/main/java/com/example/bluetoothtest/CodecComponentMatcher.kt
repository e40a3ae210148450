/*
 * Matches a codec component name against exact names or name prefixes, and renders that rule as
 * readable text.
 */
package com.example.bluetoothtest

data class CodecComponentMatcher(
    val names: Set<String> = emptySet(),
    val prefixes: Set<String> = emptySet(),
) {
    fun matches(name: String): Boolean {
        // Exact names compare case-insensitively, but prefixes are case-sensitive.
        return names.any { it.equals(name, ignoreCase = true) } ||
            prefixes.any { name.startsWith(it) }
    }

    fun describe(): String {
        return listOfNotNull(
            names.takeIf { it.isNotEmpty() }?.let { "component ${it.sorted()}" },
            prefixes.takeIf { it.isNotEmpty() }?.let { "component prefix ${it.sorted()}" },
        ).joinToString(" or ")
    }
}
