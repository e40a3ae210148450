package com.example.bluetoothtest

/**
 * How a link loss is classified; [label] is its text form.
 */
enum class LinkDropClass(val label: String) {
    CLEAN("clean"),
    SETUP_OR_SCHEDULING("setup_or_scheduling"),
    /**
     * The label is not the lowercased name; it adds "_after_change".
     */
    PROCEDURE_RACE("procedure_race_after_change"),
    SUPERVISION_TIMEOUT("supervision_timeout"),
    OTHER_FAULT("other_fault"),
}
