/*
 * Declares the connectivity group's feature specs, each tagged with GROUP, a benchmark extra and a
 * phoneTest code, most taking their default from ConnectivityFeatureDefaults. Specs name
 * prerequisites through dependsOn id strings, and registerAll hands rotating discovery's spec and
 * then the all list to FeatureCatalog. The wifi and all lists reference the spec properties above
 * them, and object properties initialize top to bottom, so those lists must stay after every spec
 * they name.
 */
package com.example.bluetoothtest

/**
 * Feature specs of the connectivity group. [RotatingDiscoveryFeature]'s
 * spec is registered first in [registerAll], followed by [all].
 */
object ConnectivityFeatures {
    /**
     * Passed as group to every spec below, so they all report the same group string.
     */
    const val GROUP = "connectivity"

    /**
     * Like nativeOpus, dualListening, bmh3 and bmh3Pseudonyms, this spec passes null as its second
     * argument and sets no title, description or icon resources.
     */
    val cocAutoGatt = FeatureSpec(
        "coc_auto_gatt", null, defaultEnabled = ConnectivityFeatureDefaults.COC_AUTO_GATT, benchmarkExtra = "test_coc_auto_gatt",
        group = GROUP, phoneTest = "T6",
    )

    val classicWithoutPairing = FeatureSpec(
        "classic_without_pairing", "experimental_classic_bond_free",
        defaultEnabled = ConnectivityFeatureDefaults.CLASSIC_WITHOUT_PAIRING, benchmarkExtra = "test_classic_bond_free", titleRes = R.string.feat_classic_bond_free,
        descriptionRes = R.string.feat_classic_bond_free_description, iconRes = R.drawable.ic_bluetooth, group = GROUP, phoneTest = "T7",
    )

    /**
     * Together with bmh3 and bmh3Pseudonyms, one of the specs here whose default is on.
     */
    val iphoneDiscovery = FeatureSpec(
        "iphone_discovery", "experimental_ios_compact_discovery_v2",
        defaultEnabled = ConnectivityFeatureDefaults.IPHONE_DISCOVERY, benchmarkExtra = "test_ios_compact_discovery", titleRes = R.string.feat_iphone_discovery,
        descriptionRes = R.string.feat_iphone_discovery_description, iconRes = R.drawable.ic_visibility,
        group = GROUP, phoneTest = "T8",
    )

    /** PC discovery; depends on rotating discovery. */
    val findPcs = FeatureSpec(
        "find_pcs", "experimental_find_pcs",
        defaultEnabled = ConnectivityFeatureDefaults.FIND_PCS, benchmarkExtra = "test_find_pcs", titleRes = R.string.feat_find_pcs,
        descriptionRes = R.string.feat_find_pcs_description, iconRes = R.drawable.ic_visibility, group = GROUP, dependsOn = listOf(
            RotatingDiscoveryFeature.spec.id,
        ), phoneTest = "QW",
    )

    /** PC streams; depends on [findPcs]. */
    val pcStreams = FeatureSpec(
        "pc_streams", "experimental_pc_streams",
        defaultEnabled = false, benchmarkExtra = "test_pc_streams", titleRes = R.string.feat_pc_streams,
        descriptionRes = R.string.feat_pc_streams_description, iconRes = R.drawable.ic_visibility, group = GROUP, dependsOn = listOf(
            "find_pcs",
        ), phoneTest = "QV",
    )

    val shareAppNearby = FeatureSpec(
        "share_app_nearby", "experimental_offline_app_share", defaultEnabled = ConnectivityFeatureDefaults.SHARE_APP_NEARBY,
        benchmarkExtra = "test_offline_app_share", titleRes = R.string.feat_share_app_nearby,
        descriptionRes = R.string.feat_share_app_nearby_description, iconRes = R.drawable.ic_group,
        group = GROUP, phoneTest = "T9",
    )

    /**
     * Its default comes from NATIVE_OPUS, which is off.
     */
    val nativeOpus = FeatureSpec(
        "native_opus", null, defaultEnabled = ConnectivityFeatureDefaults.NATIVE_OPUS,
        benchmarkExtra = "test_call_native_opus", group = GROUP,
        phoneTest = "T10",
    )

    val dualListening = FeatureSpec(
        "dual_listening", null, defaultEnabled = ConnectivityFeatureDefaults.DUAL_LISTENING, benchmarkExtra = "test_dual_listening",
        group = GROUP, phoneTest = "T12",
    )

    /**
     * The id "bmh3" is repeated as a literal in bmh3Pseudonyms' dependsOn, so renaming it means
     * editing that list too.
     */
    val bmh3 = FeatureSpec(
        "bmh3", null, defaultEnabled = ConnectivityFeatureDefaults.BMH3, benchmarkExtra = "test_bmh3",
        group = GROUP, phoneTest = "T14",
    )

    /** Depends on [bmh3] and rotating discovery. */
    val bmh3Pseudonyms = FeatureSpec(
        "bmh3_pseudonyms", null, defaultEnabled = ConnectivityFeatureDefaults.BMH3_PSEUDONYMS, benchmarkExtra = "test_bmh3_pseudonyms",
        group = GROUP, dependsOn = listOf(
            "bmh3", RotatingDiscoveryFeature.spec.id,
        ), phoneTest = "T15",
    )

    /**
     * The three wifi specs share phoneTest "WF" and are the only specs here that set
     * extraInAnyDebugLaunch; wifiWiderReach and wifiDirect name this spec by the literal id
     * "wifi_carrier" in dependsOn.
     */
    val wifiCarrier = FeatureSpec(
        "wifi_carrier", "wifi_carrier", defaultEnabled = ConnectivityFeatureDefaults.WIFI_CARRIER, benchmarkExtra = "test_wifi_carrier", titleRes = R.string.feat_wifi_carrier,
        descriptionRes = R.string.feat_wifi_carrier_description, iconRes = R.drawable.ic_wifi, group = GROUP, phoneTest = "WF",
        extraInAnyDebugLaunch = true,
    )

    /** Needs [wifiCarrier]. */
    val wifiWiderReach = FeatureSpec(
        "wifi_wider_reach", "wifi_wider_reach", defaultEnabled = ConnectivityFeatureDefaults.WIFI_WIDER_REACH, benchmarkExtra = "test_wifi_wider_reach", titleRes = R.string.feat_wifi_wider_reach,
        descriptionRes = R.string.feat_wifi_wider_reach_description, iconRes = R.drawable.ic_wifi, group = GROUP,
        dependsOn = listOf("wifi_carrier"), phoneTest = "WF",
        extraInAnyDebugLaunch = true,
    )

    /** Needs [wifiCarrier]. */
    val wifiDirect = FeatureSpec(
        "wifi_direct", "wifi_direct", defaultEnabled = ConnectivityFeatureDefaults.WIFI_DIRECT, benchmarkExtra = "test_wifi_direct", titleRes = R.string.feat_wifi_direct,
        descriptionRes = R.string.feat_wifi_direct_description_unnamed, iconRes = R.drawable.ic_wifi, group = GROUP, dependsOn = listOf(
            "wifi_carrier",
        ), phoneTest = "WF", extraInAnyDebugLaunch = true,
    )

    /**
     * Holds the same three instances that all also contains, so it is a subset of all.
     */
    val wifi: List<FeatureSpec> = listOf(wifiCarrier, wifiWiderReach, wifiDirect)

    /**
     * Order differs from declaration order; with rotating discovery registered ahead of this list,
     * each spec's dependencies come earlier in registration: findPcs before pcStreams, bmh3 before
     * bmh3Pseudonyms, wifiCarrier before its two dependents. pcStreams writes its default inline
     * as false instead of reading ConnectivityFeatureDefaults, so that object does not control it.
     */
    val all: List<FeatureSpec> = listOf(
        classicWithoutPairing,
        cocAutoGatt,
        dualListening,
        iphoneDiscovery,
        findPcs,
        pcStreams,
        nativeOpus,
        shareAppNearby,
        bmh3,
        bmh3Pseudonyms,
        wifiCarrier,
        wifiWiderReach,
        wifiDirect,
    )

    /** Registers the rotating-discovery spec, then every connectivity-group spec. */
    fun registerAll() {
        (listOf(RotatingDiscoveryFeature.spec) + all).forEach { FeatureCatalog.register(it) }
    }

}
