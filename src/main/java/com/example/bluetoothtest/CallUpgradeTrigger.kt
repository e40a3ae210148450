package com.example.bluetoothtest

/** The condition that triggered a call upgrade. */
enum class CallUpgradeTrigger(val label: String) {
    /** The rate estimate crossed the budget. */
    RATE("rate_above_budget"),

    /** The link hit its limit. */
    LINK_LIMIT("link_limit"),
}
