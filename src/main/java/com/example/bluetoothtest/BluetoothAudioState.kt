package com.example.bluetoothtest

/**
 * Which Bluetooth audio kinds are currently present and, independently, whether the
 * Bluetooth SCO audio path is on.
 */
data class BluetoothAudioState(
    val kinds: Set<BluetoothAudioKind>,
    val scoOn: Boolean,
) {
    /** True when any audio kind is present or SCO is on. */
    val active: Boolean get() = kinds.isNotEmpty() || scoOn

    /**
     * Summary for diagnostics: the kind labels in declaration order joined by "+",
     * followed by "+sco_on" when SCO is on, or "none" when nothing is active.
     */
    fun describe(): String {
        // Returning early avoids joining an empty kind list, so an idle state yields exactly
        // "none".
        if (!active) return "none"
        // Sorting by ordinal makes the output independent of the set's iteration order, so equal
        // states always describe identically.
        return kinds.sortedBy { it.ordinal }.joinToString("+") { it.label } + (if (scoOn) "+sco_on" else "")
    }
}
