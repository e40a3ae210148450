package com.example.bluetoothtest

/**
 * Features drawer entry for the call resolution ladder.
 */
object CallResolutionLadderFeature {
    /**
     * Same key as the spec's benchmarkExtra.
     */
    const val EXTRA = "test_call_resolution_ladder"

    /**
     * Volatile so a toggle made on one thread is seen on the others.
     */
    @Volatile
    var enabled: Boolean = true

    val spec = FeatureSpec(
        id = "call_resolution_ladder",
        prefKey = null,
        defaultEnabled = true,
        benchmarkExtra = EXTRA,
        group = "calls",
        extraInAnyDebugLaunch = true,
    )
}
