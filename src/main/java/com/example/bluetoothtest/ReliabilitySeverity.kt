package com.example.bluetoothtest

/** How urgent a [ReliabilityIssue] is, from [ACTION_NEEDED] down to [INFO]. */
enum class ReliabilitySeverity {
    /**
     * Keep the most-to-least urgent order; ordinals and compareTo follow declaration order.
     */
    ACTION_NEEDED,
    ADVISORY,
    INFO,
}
