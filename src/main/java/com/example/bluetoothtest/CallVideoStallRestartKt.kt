@file:JvmName("CallVideoStallRestartKt")

package com.example.bluetoothtest

/**
 * Decoder candidates for a stall restart: the initial candidates followed by
 * the wider ones, de-duplicated case-insensitively (first occurrence wins),
 * without the excluded ones, capped at 3. Falls back to [initial] when every
 * candidate is excluded.
 */
fun stallExcludedCandidates(
    initial: List<String>,
    wider: List<String>,
    excluded: Set<String>
): List<String> {
    val merged = mutableListOf<String>()
    for (name in initial + wider) {
        // Case-insensitive dedupe keeps the first spelling. For example, "A", "a" and "B" merge to
        // "A" and "B".
        if (merged.none { it.equals(name, ignoreCase = true) }) merged.add(name)
    }
    val fit = merged.filterNot { candidate -> excluded.any { it.equals(candidate, ignoreCase = true) } }
    // The fallback returns `initial` unchanged, so it is neither de-duplicated nor capped.
    return if (fit.isEmpty()) initial else fit.take(3)
}
