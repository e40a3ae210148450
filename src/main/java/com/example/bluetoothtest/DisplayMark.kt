package com.example.bluetoothtest

/**
 * The mark beside a name. DATA, so a screen cannot render it wrong and a test
 * can say exactly which one it expects.
 */
enum class DisplayMark {
    /**
     * Used by RULE 3b, the generated name and the bare handle, so it alone does not identify the
     * rule.
     */
    NONE,
    /** RULE 1 only. */
    WARNING,
    /** RULE 2. */
    BLOCKED,
    /** Shield. RULE 3 when verified in person. */
    SHIELD,
    /** Outline shield. RULE 3 when checked by code, not in person. */
    SHIELD_OUTLINE,
    /** RULE 4 claimed name. */
    TILDE,
}
