package com.example.bluetoothtest

/**
 * With the default available = false, resolve returns false through short-circuiting and never
 * consults FeatureCatalog; callers can pass available = true.
 */
internal object OfflineAppShareFeature {

    const val PREF = "experimental_offline_app_share"
    const val EXTRA = "test_offline_app_share"

    /** The feature is not available in this build. */
    val availableInThisBuild: Boolean
        get() = false

    @Volatile
    var enabled: Boolean = false

    /** Unavailable wins; otherwise the catalog resolves the share-app feature. */
    fun resolve(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
        available: Boolean = availableInThisBuild,
    ): Boolean =
        available &&
            FeatureCatalog.resolve(ConnectivityFeatures.shareAppNearby, benchmarkLaunch, extra, stored)
}
