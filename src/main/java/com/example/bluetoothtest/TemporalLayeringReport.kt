package com.example.bluetoothtest

/**
 * What the sender's log reports about a requested temporal schedule: what was
 * asked for, what was run, and why the two differ.
 */
object TemporalLayeringReport {

    enum class Action {
        NOT_REQUESTED,

        /** The encoder accepted the schedule the benchmark asked for. */
        APPLIED,

        /** A requested schedule was not applied outside a benchmark launch. */
        SINGLE_LAYER_BEST_EFFORT,

        /** A requested schedule was not applied in a benchmark launch. */
        REFUSE,
    }

    /** [benchmarkLaunch] is whether this run was launched as a benchmark. */
    fun action(requestedSchema: String?, effectiveSchema: String?, benchmarkLaunch: Boolean): Action =
        when {
            // Order matters: no request always wins, and an applied schedule is APPLIED whether or
            // not this is a benchmark launch.
            requestedSchema == null -> Action.NOT_REQUESTED
            effectiveSchema != null -> Action.APPLIED
            benchmarkLaunch -> Action.REFUSE
            else -> Action.SINGLE_LAYER_BEST_EFFORT
        }

    /** The `temporal_layering:` benchmark line; [reason] is cleaned before it is written. */
    fun line(requestedSchema: String?, effectiveSchema: String?, encoder: String, reason: String): String =
        "BENCHMARK temporal_layering: requested=${requestedSchema ?: "none"}" +
            " | effective=${effectiveSchema ?: "none"}" +
            " | encoder=$encoder" +
            " | reason=${clean(reason)}"

    /** Reason string for the encoder's init outcome, carrying the first failure when a key was dropped. */
    fun initFallbackReason(requested: Boolean, dropped: Boolean, firstFailure: String?): String =
        when {
            !requested -> "not_requested"
            // For example, a failure "bad profile" gives "init_fallback_dropped_key: bad profile";
            // with no failure, only the prefix.
            dropped -> firstFailure?.let { "init_fallback_dropped_key: $it" } ?: "init_fallback_dropped_key"
            else -> "configure_accepted"
        }

    /** Makes [text] safe for one log field: no `|`, collapsed whitespace, at most 160 chars. */
    fun clean(text: String): String =
        text.replace('|', '/').replace(Regex("""\s+"""), " ").trim().take(160)
}
