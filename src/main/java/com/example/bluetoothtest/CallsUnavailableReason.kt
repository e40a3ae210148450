package com.example.bluetoothtest

import androidx.annotation.StringRes

/**
 * What the call card shows when calls are unavailable: a private call that won't stay
 * open ([STALLED]) reads differently from one that won't open at all.
 */
internal enum class CallsUnavailableReason(val label: String, @StringRes val valueRes: Int) {
    /**
     * label is the plain lowercase name. valueRes is the localized text the card shows.
     */
    STALLED("stalled", R.string.status_value_calls_stalled),
    EXHAUSTED("exhausted", R.string.status_value_calls_exhausted),
    FAILED("failed", R.string.status_value_calls_failed),
    ;

    companion object {
        /**
         * One verdict from three signals:
         *  - [ListenStalledException] anywhere in the cause chain gives [STALLED];
         *  - otherwise a leaky stack together with a listen failure gives [EXHAUSTED];
         *  - anything else is [FAILED].
         */
        fun of(
            error: Throwable,
            leakyStack: Boolean,
            listenFailure: Boolean,
        ): CallsUnavailableReason = when {
            // Type, not text: the cause types are ours, the wording is not.
            generateSequence(error) { it.cause }.any { it is ListenStalledException } -> STALLED
            // Both flags are needed. Either one alone falls to FAILED, and a stall in the chain
            // wins over both.
            leakyStack && listenFailure -> EXHAUSTED
            else -> FAILED
        }
    }
}
