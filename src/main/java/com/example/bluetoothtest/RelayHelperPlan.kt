package com.example.bluetoothtest

/** The resolved helping plan: whether to relay now, and how to scan while doing so. */
data class RelayHelperPlan(
    val pause: HelperPause,
    val helping: Boolean,
    val scan: HelperScan,
) {
    /** True when the helper is paused for some reason; false when it may run. */
    val paused: Boolean get() = pause != HelperPause.NONE
}
