package com.example.bluetoothtest

/**
 * Decision logic of the strict raw-fixture mode.
 *
 * The benchmark must be attributable to the fixture file, so no camera may
 * run while raw input is active.
 */
object RawInputGuard {

    /** True while the camera may acquire; raw mode forbids any acquisition. */
    fun cameraMayStart(rawInputActive: Boolean): Boolean = !rawInputActive

    /**
     * The runtime log line for an accepted raw-input job, recording the
     * file and whether temporal layers and relay child-thinning are enabled.
     */
    fun launchLine(
        fileName: String,
        temporalLayers: Boolean,
        hardwareTemporalLayers: Boolean,
        relayChildThinning: Boolean
    ): String =
        "BENCHMARK raw_input: status=ACCEPTED | camera=inactive | file=$fileName" +
            " | temporalLayers=$temporalLayers | hardwareTemporalLayers=$hardwareTemporalLayers" +
            " | relayChildThinning=$relayChildThinning | raw_source=logged_when_the_encoder_starts_on_the_first_receiver"
}
