/*
 * Tags each way a Classic peer candidate can be found with a text label and a resolved flag.
 */
package com.example.bluetoothtest

enum class ClassicCandidateKind(val resolved: Boolean, val label: String) {
    DEBUG(true, "debug"),
    LEARNED(true, "learned"),
    BONDED_ADDRESS(true, "bonded-address"),
    BONDED_NAME(true, "bonded-name"),
    /**
     * Resolved is false from this entry on.
     */
    BONDED_FALLBACK(false, "bonded-fallback"),
    DISCOVERED(false, "discovered"),
    INQUIRY(false, "inquiry")
}
