package com.example.bluetoothtest

/** Switch for staying reachable while browsing; on by default. */
object ReachableWhileBrowsingFeature {
    const val EXTRA = "test_reachable_while_browsing"

    val spec =
        FeatureSpec(
            "reachable_while_browsing",
            null,
            defaultEnabled = true,
            benchmarkExtra = EXTRA,
            group = "calls",
            extraInAnyDebugLaunch = true,
        )

    /**
     * Volatile so a change made on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var enabled: Boolean = true
}
