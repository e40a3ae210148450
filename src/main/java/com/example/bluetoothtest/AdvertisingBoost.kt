package com.example.bluetoothtest

/**
 * Whether the advertising boost holds: a code is on screen and the switch is on.
 */
object AdvertisingBoost {
    /**
     * Needs no reads: the boost holds only when both inputs are true.
     */
    fun holding(codeShown: Boolean, on: Boolean): Boolean =
        codeShown && on

    /** Reads the QR display and the weak-pair-reach tunable; a failed read counts as no code. */
    fun holding(): Boolean = holding(
        runCatching { QrMeet.display.hasCode() }.getOrDefault(false),
        DebugTunables.weakPairReach,
    )
}
