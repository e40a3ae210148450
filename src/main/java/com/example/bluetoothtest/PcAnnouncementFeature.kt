package com.example.bluetoothtest

/**
 * Feature gate for finding PCs through their announcement.
 */
object PcAnnouncementFeature {

    const val EXTRA = "test_find_pcs"
    const val PREF = "experimental_find_pcs"

    /**
     * Volatile so a change made on one thread is seen by other threads without locking.
     */
    @Volatile var enabled = false

    // Set when the PC scan filter was refused.
    @Volatile var filterRejected = false

    /** True when enabled and the filter has not been refused. */
    fun filterActive() = enabled && !filterRejected

    /**
     * extra and stored look values up by key; FeatureCatalog makes the decision for
     * ConnectivityFeatures.findPcs.
     */
    fun resolve(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
    ): Boolean = FeatureCatalog.resolve(
        ConnectivityFeatures.findPcs, benchmarkLaunch, extra, stored,
    )
}
