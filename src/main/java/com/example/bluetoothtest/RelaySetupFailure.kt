package com.example.bluetoothtest

/** A phone asked to relay for a caller replies READY or FAIL(reason). The
 *  reason carries user-facing text for the calling phone. Unknown wire
 *  values map to nothing. */
enum class RelaySetupFailure(
    val wire: Int,
    val label: String,
    val userText: String,
) {
    /**
     * Wire values run 1 through 6; fromWire yields null for 0 and any other value.
     */
    NO_ROUTE(1, "no route", "A phone on the way could not reach them any more"),
    BUSY(2, "busy", "A phone on the way is busy with something else"),
    CHILD_AUTHENTICATION(
        3,
        "child authentication failed",
        "A phone on the way could not verify the next phone",
    ),
    TIMEOUT(4, "timeout", "Connecting through other phones took too long"),
    REFUSED(5, "refused", "A phone on the way is not helping right now"),
    LOOP(6, "loop", "The route loops back on itself"),
    ;

    companion object {
        /**
         * Linear scan over six entries; returns null when no entry has this wire value.
         */
        fun fromWire(value: Int): RelaySetupFailure? = entries.firstOrNull { it.wire == value }
    }
}
