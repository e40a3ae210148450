package com.example.bluetoothtest

object ExynosQpRange {
    private const val FAMILY = "sec-ext-enc-qp-range"

    /** Exynos encoder component-name prefixes. */
    fun scopedComponent(name: String): Boolean =
        name.startsWith("OMX.Exynos.") || name.startsWith("c2.exynos.")

    /**
     * Pure key selection from codec-reported names: keys must belong to the qp-range family (any
     * `:suffix` is stripped before matching). Min-qp keys get the range's first value, max-qp keys
     * its last, each under the reported spelling.
     */
    fun parameters(listedNames: Collection<String>, range: IntRange): Map<String, Int> {
        val out = linkedMapOf<String, Int>()
        // Sorting makes the key order repeatable whatever the input order; when two names strip to
        // the same key, the later one in sort order wins.
        for (name in listedNames.sorted()) {
            // For example, "x.sec-ext-enc-qp-range.minqp:suffix" is stored as
            // "x.sec-ext-enc-qp-range.minqp".
            val qualified = name.substringBefore(':')
            val lower = qualified.lowercase()
            if (!lower.contains(FAMILY)) continue
            when {
                // Matching ignores case, but the key keeps the reported spelling.
                lower.endsWith("minqp") -> out[qualified] = range.first
                lower.endsWith("maxqp") -> out[qualified] = range.last
            }
        }
        return out
    }
}
