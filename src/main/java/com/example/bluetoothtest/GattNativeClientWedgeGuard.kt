package com.example.bluetoothtest

/**
 * The native-client-wedge rule: [threshold] consecutive central connect failures
 * reporting `status=128`, inside [windowMs], each failing within [immediateMs] of
 * the dial, while this app holds no GATT client of its own — prescribes the
 * Bluetooth off/on guidance at once.
 */
data class GattNativeClientWedgeGuard(
    val threshold: Int,
    val windowMs: Long,
    val immediateMs: Long,
) : DevicePolicyEffect {
    /**
     * The text uses this instance's fields, not the companion defaults.
     */
    override fun describe(): String =
        "$threshold central connects in a row failing with status 128 within $immediateMs ms" +
            " of the dial, inside $windowMs ms, with no GATT client of this app held = native" +
            " client wedge: show the Bluetooth off/on guidance at once"

    companion object {
        /**
         * With the defaults, two status-128 failures, each within 500 ms of its dial and both
         * inside 60 000 ms, trigger the guidance.
         */
        const val THRESHOLD = 2
        const val WINDOW_MS = 60_000L

        /**
         * The fail-fast cut: a `status=128` failure landing this close to the dial
         * counts toward the wedge.
         */
        const val IMMEDIATE_MS = 500L
    }
}
