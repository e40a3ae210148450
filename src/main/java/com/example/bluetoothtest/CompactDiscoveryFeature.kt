package com.example.bluetoothtest

/** Process-wide compact-discovery gate. */
object CompactDiscoveryFeature {
    const val EXTRA = "test_ios_compact_discovery"
    const val PREF = "experimental_ios_compact_discovery_v2"
    @Volatile var enabled = false

    /** Set once the scanner has refused the compact filter; the filter then stays off. */
    @Volatile var filterRejected = false

    /**
     * A refused filter overrides `enabled`.
     */
    fun filterActive(): Boolean = enabled && !filterRejected
    /**
     * The decision is delegated to `FeatureCatalog` for the iphoneDiscovery entry; the lambdas
     * look up values by key.
     */
    fun resolve(benchmarkLaunch: Boolean, extra: (String) -> Boolean, stored: (String) -> Boolean?): Boolean =
        FeatureCatalog.resolve(ConnectivityFeatures.iphoneDiscovery, benchmarkLaunch, extra, stored)
}
