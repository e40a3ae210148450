package com.example.bluetoothtest

/** The Classic settings: one flag per sub-feature, default off. */
data class ClassicFeatureSettings(
    val bondFree: Boolean = false,
    val boundedConnect: Boolean = false,
    val requestVisibility: Boolean = false
) {
    /** Bond-free always uses bounded connect. */
    val usesBoundedConnect: Boolean get() = boundedConnect || bondFree

    companion object {
        const val EXTRA_BOND_FREE = "test_classic_bond_free"
        const val EXTRA_BOUNDED_CONNECT = "test_classic_bounded_connect"
        const val EXTRA_REQUEST_VISIBILITY = "test_classic_request_visible"

        const val PREF_BOND_FREE = "experimental_classic_bond_free"

        /**
         * [requestVisibility] is a sub-setting of bond-free, not a third knob: it is
         * only ever on when bond-free is. Bounded connect and visibility are read from
         * launch extras only on benchmark launches.
         */
        fun resolve(
            benchmarkLaunch: Boolean,
            extra: (String) -> Boolean,
            stored: (String) -> Boolean?
        ): ClassicFeatureSettings {
            // Bond-free goes through FeatureCatalog with both lookups. The other flags never read
            // stored values.
            val bondFree = FeatureCatalog.resolve(ConnectivityFeatures.classicWithoutPairing, benchmarkLaunch, extra, stored)
            return if (benchmarkLaunch) {
                // Visibility needs both bond-free and its extra, so an extra that is true with
                // bond-free off gives false.
                ClassicFeatureSettings(bondFree, extra(EXTRA_BOUNDED_CONNECT), bondFree && extra(EXTRA_REQUEST_VISIBILITY))
            } else {
                // Here boundedConnect stays false, yet usesBoundedConnect is still true whenever
                // bond-free is.
                ClassicFeatureSettings(bondFree = bondFree, requestVisibility = bondFree)
            }
        }
    }
}
