package com.example.bluetoothtest

/**
 * Relay admission for live audio: the per-link rate a stream imposes on
 * its relay, the admission check and the trickle wire rate. Pure; the
 * rates come from AudioLive and MeshBandwidthEstimator.
 */
object AudioLiveRelayAdmission {
    /** Per-link kb/s a stream of [preset] adds on one relay link. */
    fun perLinkKbps(preset: Int, framesPerRecord: Int = 10): Double =
        MeshBandwidthEstimator.audioLivePerLinkKbps(
            AudioLive.presetKbps(preset), framesPerRecord,
        )

    /** Whether a stream of [preset] fits within [budgetKbps]. */
    fun fits(budgetKbps: Double, preset: Int, framesPerRecord: Int = 10): Boolean =
        relayFits(
            budgetKbps, perLinkKbps(preset, framesPerRecord),
        )

    /** Wire rate of a stream of [preset], rounded up to whole kb/s. */
    fun trickleRateKbps(preset: Int, framesPerRecord: Int = 10): Int =
        kotlin.math.ceil(
            MeshBandwidthEstimator.audioLiveWireKbps(
                AudioLive.presetKbps(preset), framesPerRecord,
            ),
        ).toInt()
}
