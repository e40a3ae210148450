package com.example.bluetoothtest

/** Feature switches of the updater: the online check and newer versions seen nearby. */
object UpdateFeatures {
    const val GROUP = "updates"

    /** Off until the user agrees to it (see UpdateConsent). */
    val checkForUpdates = FeatureSpec(
        id = "check_for_updates",
        prefKey = UpdateSettings.PREF_CHECK_FOR_UPDATES,
        defaultEnabled = false,
        benchmarkExtra = UpdateSettings.EXTRA_CHECK_FOR_UPDATES,
        titleRes = R.string.feat_check_for_updates,
        descriptionRes = R.string.feat_check_for_updates_description,
        iconRes = R.drawable.ic_refresh,
        group = GROUP,
    )

    val newerVersionsNearby = FeatureSpec(
        id = "newer_versions_nearby",
        prefKey = UpdateSettings.PREF_NEWER_VERSIONS_NEARBY,
        defaultEnabled = true,
        benchmarkExtra = UpdateSettings.EXTRA_NEWER_VERSIONS_NEARBY,
        titleRes = R.string.feat_newer_versions_nearby,
        descriptionRes = R.string.feat_newer_versions_nearby_description,
        iconRes = R.drawable.ic_arrow_upward,
        group = GROUP,
    )

    /** Registers the nearby switch, and the online check too when [onlineCheck] is offered. */
    fun registerAll(onlineCheck: Boolean) {
        FeatureCatalog.register(newerVersionsNearby)
        if (onlineCheck) FeatureCatalog.register(checkForUpdates)
    }
}
