/*
 * Registers feature specs at startup: calls each group's registerAll, adds update features only
 * when an updater is available, then passes eleven individual specs to FeatureCatalog.register in
 * list order.
 */
package com.example.bluetoothtest

object AppFeatures {
    fun registerAll(updaterAvailable: Boolean = false) {
        CallFeatureSpecs.registerAll()
        ConnectivityFeatures.registerAll()
        ViewerFeatures.registerAll()
        // With the default of false, update features are never registered.
        if (updaterAvailable) UpdateFeatures.registerAll(true)
        NamingFeatures.registerAll()
        listOf(
            MessagingV2Feature.spec,
            MessagingV2ChatFeature.spec,
            RelayedCallsFeature.spec,
            NeutralNameOption.spec,
            CallReachabilityFeature.spec,
            ReachableWhileBrowsingFeature.spec,
            CallResolutionLadderFeature.spec,
            AutoQualityFeature.spec,
            GpuScaleFeature.spec,
            VideoCodecFeatures.hevcSpec,
            VideoCodecFeatures.h264Spec,
        ).forEach(FeatureCatalog::register)
    }
}
