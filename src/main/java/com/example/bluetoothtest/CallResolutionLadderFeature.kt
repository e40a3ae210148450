package com.example.bluetoothtest

/**
 * Features drawer entry for the call resolution ladder.
 */
object CallResolutionLadderFeature {
    /**
     * Same key as the spec's debugExtra.
     */
    const val EXTRA = "test_call_resolution_ladder"

    /**
     * Volatile so a toggle made on one thread is seen on the others.
     */
    @Volatile
    var enabled: Boolean = true

    val spec = FeatureSpec(
        id = "call_resolution_ladder",
        titleRes = null,
        enabledByDefault = true,
        debugExtra = EXTRA,
        debugArea = "calls",
        clientOnly = true,
    )
}
