/*
 * Declares the naming feature flags as FeatureSpec values, each with its id, benchmark extra,
 * default, phone test and optional dependencies, and passes them to FeatureCatalog through
 * registerAll. The typed accessors look each flag up by id in that catalog. Only VISIBLE_BY_NAME
 * carries a preference key and Settings resources. resolveTitlePages ORs the catalog's result with
 * the test_peer_labels extra, and only in benchmark launches. For example, in a benchmark launch
 * with test_title_pages off and test_peer_labels on, it returns true.
 */
package com.example.bluetoothtest

/**
 * The naming flags as [FeatureSpec]s, registered with [FeatureCatalog].
 */
object NamingFeatures {

    /**
     * Every spec below carries this group id.
     */
    const val GROUP = "naming"

    val GENERATED_NAMES = FeatureSpec(
        id = "generated_names",
        prefKey = null,
        benchmarkExtra = "test_generated_names",
        defaultEnabled = NamingFeatureDefaults.GENERATED_NAMES,
        phoneTest = "N3",
        group = GROUP,
    )

    /** Titles as secondary lines on accessory cards. */
    val TITLE_PAGES = FeatureSpec(
        id = "stream_title_pages",
        prefKey = null,
        benchmarkExtra = "test_title_pages",
        defaultEnabled = NamingFeatureDefaults.TITLE_PAGES,
        phoneTest = "T5",
        group = GROUP,
    )

    /**
     * Depends on "names_and_titles", an id that is not one of the flags declared here.
     */
    val NAMES_BEFORE_ANSWER = FeatureSpec(
        id = "names_before_answer",
        prefKey = null,
        defaultEnabled = NamingFeatureDefaults.NAMES_BEFORE_ANSWER,
        benchmarkExtra = "test_names_before_answer",
        dependsOn = listOf("names_and_titles"),
        phoneTest = "N2",
        group = GROUP,
    )

    /**
     * On by default, while BVMID1_COMPAT, which depends on it, is off by default.
     */
    val BVMID2 = FeatureSpec(
        id = "bvmid2",
        prefKey = null,
        defaultEnabled = NamingFeatureDefaults.BVMID2,
        benchmarkExtra = "test_bvmid2",
        phoneTest = "N5",
        group = GROUP,
    )

    /**
     * Shares phone test N5 with BVMID2 and lists bvmid2 as its dependency.
     */
    val BVMID1_COMPAT = FeatureSpec(
        id = "bvmid1_compat",
        prefKey = null,
        defaultEnabled = NamingFeatureDefaults.BVMID1_COMPAT,
        benchmarkExtra = "test_bvmid1_compat",
        dependsOn = listOf("bvmid2"),
        phoneTest = "N5",
        group = GROUP,
    )

    /** Opt-in experiment with a real pref. */
    val VISIBLE_BY_NAME = FeatureSpec(
        id = "visible_by_name",
        prefKey = "feature_visible_by_name",
        defaultEnabled = NamingFeatureDefaults.VISIBLE_BY_NAME,
        titleRes = R.string.feature_visible_by_name,
        descriptionRes = R.string.feature_visible_by_name_description,
        iconRes = R.drawable.ic_visibility,
        benchmarkExtra = "test_visible_by_name",
        phoneTest = "N7",
        group = GROUP,
    )

    /** Every naming flag, in registration order. */
    val all = listOf(GENERATED_NAMES, TITLE_PAGES, NAMES_BEFORE_ANSWER, BVMID2, BVMID1_COMPAT, VISIBLE_BY_NAME)

    /** The flags the Settings renderer shows directly. */
    val settingsRows = listOf(
        VISIBLE_BY_NAME,
    )

    /**
     * Hands each spec in all to FeatureCatalog.register, in list order.
     */
    fun registerAll() = all.forEach(FeatureCatalog::register)

    // Typed accessors over the registry.
    fun generatedNamesOn(): Boolean = FeatureCatalog.isEnabled(GENERATED_NAMES.id)
    fun bvmid2On(): Boolean = FeatureCatalog.isEnabled(BVMID2.id)
    /**
     * NameWindowRuntime.available needs this flag on and RotatingDiscoveryFeature.enabled true.
     */
    fun visibleByNameOn(): Boolean = FeatureCatalog.isEnabled(VISIBLE_BY_NAME.id)
    fun bvmid1CompatOn(): Boolean = FeatureCatalog.isEnabled(BVMID1_COMPAT.id)

    /** In benchmark launches `test_peer_labels` also turns title pages on. */
    fun resolveTitlePages(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean?,
    ): Boolean =
        FeatureCatalog.resolve(TITLE_PAGES, benchmarkLaunch, extra, stored) ||
            (benchmarkLaunch && extra("test_peer_labels"))
}
