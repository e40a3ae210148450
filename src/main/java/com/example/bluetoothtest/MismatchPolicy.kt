package com.example.bluetoothtest

/** How a mismatch is handled: refuse or warn. */
enum class MismatchPolicy {
    /**
     * REFUSE is declared first, so it has ordinal 0. Reordering changes any ordinal-based
     * comparison.
     */
    REFUSE,

    WARN,
}
