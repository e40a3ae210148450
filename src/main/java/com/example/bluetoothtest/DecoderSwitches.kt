package com.example.bluetoothtest

import android.content.Intent

/**
 * A/B switches for decoder-stall experiments, set from launch extras.
 * Stall recovery defaults to on and can only be turned off in debug
 * builds; the other switches default to off and only take effect in
 * debug builds.
 */
object DecoderSwitches {
    @Volatile
    var stallRecovery: Boolean = true
        set(value) {
            // OR with !DEBUG means a release build ignores a false value and keeps recovery on.
            field = value || !BuildConfig.DEBUG  // release builds are pinned on
        }

    @Volatile
    var lowLatencyLadder: Boolean = false
        set(value) {
            // AND with DEBUG means release builds keep this off whatever is requested.
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var realtimePriority: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /**
     * Goes through the setters so build pinning applies; the defaults match the fields, so an
     * absent extra changes nothing.
     */
    fun applyExtras(boolExtra: (name: String, default: Boolean) -> Boolean) {
        stallRecovery = boolExtra("test_decoder_stall_recovery", true)
        lowLatencyLadder = boolExtra("test_decoder_low_latency_ladder", false)
        realtimePriority = boolExtra("test_decoder_priority", false)
    }

    fun applyLaunchExtras(intent: Intent) = applyExtras(intent::getBooleanExtra)

    fun describe(): String =
        "stallRecovery=$stallRecovery,lowLatencyLadder=$lowLatencyLadder,priority=$realtimePriority"
}
