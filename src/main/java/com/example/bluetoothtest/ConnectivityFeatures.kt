package com.example.bluetoothtest

/**
 * Feature specs of the connectivity group. [RotatingDiscoveryFeature]'s
 * spec is registered first in [registerAll], followed by [all].
 */
object ConnectivityFeatures {
    /**
     * Every spec declared in this object carries this group.
     */
    const val GROUP = "connectivity"

    /**
     * Like nativeOpus, dualListening and bmh3, this spec passes null as its second argument and
     * sets no label, description or icon resources.
     */
    val cocAutoGatt = FeatureSpec(
        "coc_auto_gatt", null, defaultOn = ConnectivityFeatureDefaults.COC_AUTO_GATT, debugBuildToggle = "test_coc_auto_gatt",
        group = GROUP, hardwareGateIcon = "T6",
    )

    val classicWithoutPairing = FeatureSpec(
        "classic_without_pairing", "experimental_classic_bond_free",
        defaultOn = ConnectivityFeatureDefaults.CLASSIC_WITHOUT_PAIRING, debugBuildToggle = "test_classic_bond_free", labelRes = R.string.feat_classic_bond_free,
        descriptionRes = R.string.feat_classic_bond_free_description, iconRes = R.drawable.ic_bluetooth, group = GROUP, hardwareGateIcon = "T7",
    )

    val iphoneDiscovery = FeatureSpec(
        "iphone_discovery", "experimental_ios_compact_discovery_v2",
        defaultOn = ConnectivityFeatureDefaults.IPHONE_DISCOVERY, debugBuildToggle = "test_ios_compact_discovery", labelRes = R.string.feat_iphone_discovery,
        descriptionRes = R.string.feat_iphone_discovery_description, iconRes = R.drawable.ic_visibility,
        group = GROUP, hardwareGateIcon = "T8",
    )

    /** PC discovery; depends on rotating discovery. */
    val findPcs = FeatureSpec(
        "find_pcs", "experimental_find_pcs",
        defaultOn = ConnectivityFeatureDefaults.FIND_PCS, debugBuildToggle = "test_find_pcs", labelRes = R.string.feat_find_pcs,
        descriptionRes = R.string.feat_find_pcs_description, iconRes = R.drawable.ic_visibility, group = GROUP, dependsOn = listOf(
            RotatingDiscoveryFeature.spec.id,
        ), hardwareGateIcon = "QW",
    )

    /** PC streams; depends on [findPcs]. */
    val pcStreams = FeatureSpec(
        "pc_streams", "experimental_pc_streams",
        defaultOn = false, debugBuildToggle = "test_pc_streams", labelRes = R.string.feat_pc_streams,
        descriptionRes = R.string.feat_pc_streams_description, iconRes = R.drawable.ic_visibility, group = GROUP, dependsOn = listOf(
            "find_pcs",
        ), hardwareGateIcon = "QV",
    )

    val shareAppNearby = FeatureSpec(
        "share_app_nearby", "experimental_offline_app_share", defaultOn = ConnectivityFeatureDefaults.SHARE_APP_NEARBY,
        debugBuildToggle = "test_offline_app_share", labelRes = R.string.feat_share_app_nearby,
        descriptionRes = R.string.feat_share_app_nearby_description, iconRes = R.drawable.ic_group,
        group = GROUP, hardwareGateIcon = "T9",
    )

    val nativeOpus = FeatureSpec(
        "native_opus", null, defaultOn = ConnectivityFeatureDefaults.NATIVE_OPUS,
        debugBuildToggle = "test_call_native_opus", group = GROUP,
        hardwareGateIcon = "T10",
    )

    val dualListening = FeatureSpec(
        "dual_listening", null, defaultOn = ConnectivityFeatureDefaults.DUAL_LISTENING, debugBuildToggle = "test_dual_listening",
        group = GROUP, hardwareGateIcon = "T12",
    )

    /**
     * bmh3Pseudonyms names this spec by the literal "bmh3", so changing this id breaks that
     * dependency with no compile error.
     */
    val bmh3 = FeatureSpec(
        "bmh3", null, defaultOn = ConnectivityFeatureDefaults.BMH3, debugBuildToggle = "test_bmh3",
        group = GROUP, hardwareGateIcon = "T14",
    )

    /** Depends on [bmh3] and rotating discovery. */
    val bmh3Pseudonyms = FeatureSpec(
        "bmh3_pseudonyms", null, defaultOn = ConnectivityFeatureDefaults.BMH3_PSEUDONYMS, debugBuildToggle = "test_bmh3_pseudonyms",
        group = GROUP, dependsOn = listOf(
            "bmh3", RotatingDiscoveryFeature.spec.id,
        ), hardwareGateIcon = "T15",
    )

    /**
     * wifiWiderReach and wifiDirect depend on the literal "wifi_carrier". Keep that string in step
     * with this id.
     */
    val wifiCarrier = FeatureSpec(
        "wifi_carrier", "wifi_carrier", defaultOn = ConnectivityFeatureDefaults.WIFI_CARRIER, debugBuildToggle = "test_wifi_carrier", labelRes = R.string.feat_wifi_carrier,
        descriptionRes = R.string.feat_wifi_carrier_description, iconRes = R.drawable.ic_wifi, group = GROUP, hardwareGateIcon = "WF",
        requiresBondFlag = true,
    )

    /** Needs [wifiCarrier]. */
    val wifiWiderReach = FeatureSpec(
        "wifi_wider_reach", "wifi_wider_reach", defaultOn = ConnectivityFeatureDefaults.WIFI_WIDER_REACH, debugBuildToggle = "test_wifi_wider_reach", labelRes = R.string.feat_wifi_wider_reach,
        descriptionRes = R.string.feat_wifi_wider_reach_description, iconRes = R.drawable.ic_wifi, group = GROUP,
        dependsOn = listOf("wifi_carrier"), hardwareGateIcon = "WF",
        requiresBondFlag = true,
    )

    /** Needs [wifiCarrier]. */
    val wifiDirect = FeatureSpec(
        "wifi_direct", "wifi_direct", defaultOn = ConnectivityFeatureDefaults.WIFI_DIRECT, debugBuildToggle = "test_wifi_direct", labelRes = R.string.feat_wifi_direct,
        descriptionRes = R.string.feat_wifi_direct_description_unnamed, iconRes = R.drawable.ic_wifi, group = GROUP, dependsOn = listOf(
            "wifi_carrier",
        ), hardwareGateIcon = "WF", requiresBondFlag = true,
    )

    /**
     * These are the three specs with requiresBondFlag set. They are not registered from this list,
     * since all already holds them.
     */
    val wifi: List<FeatureSpec> = listOf(wifiCarrier, wifiWiderReach, wifiDirect)

    /**
     * registerAll registers these in this order, after the rotating-discovery spec. The order
     * keeps each dependency ahead of the specs that name it: find_pcs before pc_streams, bmh3
     * before bmh3_pseudonyms, and wifi_carrier before its two dependents. pc_streams names
     * find_pcs by literal string. This list must stay below the declarations it lists, since
     * object properties initialize in declaration order.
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
