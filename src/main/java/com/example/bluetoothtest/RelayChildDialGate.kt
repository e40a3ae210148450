/*
 * Decides whether the child link is dialed now or deferred.
 */
package com.example.bluetoothtest

/**
 * Whether the child link is dialed now or deferred.
 */
object RelayChildDialGate {
    enum class Verdict { DIAL, DEFER_MARKED, DEFER_HOLDOFF }

    const val LOG_EVERY_MS = 5_000L

    fun verdict(
        fallbackOn: Boolean,
        marked: Boolean,
        holdoffOn: Boolean,
        heldMs: Long,
    ): Verdict =
        when {
            // A marked link under fallback is deferred first; holdoff defers only while heldMs is
            // positive; any other case dials.
            fallbackOn && marked -> Verdict.DEFER_MARKED
            holdoffOn && heldMs > 0L -> Verdict.DEFER_HOLDOFF
            else -> Verdict.DIAL
        }
}
