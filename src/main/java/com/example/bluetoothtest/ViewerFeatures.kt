/*
 * Declares the receiver-side viewer feature specs and gathers them, together with specs owned by
 * other objects, into one list. registerAll passes each entry of that list to
 * FeatureCatalog.register in list order.
 */
package com.example.bluetoothtest

/** Receiver-side viewer features. */
object ViewerFeatures {

    /**
     * Both specs declared here use this group name.
     */
    const val GROUP = "viewer"

    val frameAge = FeatureSpec(
        id = "viewer_frame_age",
        prefKey = "feature_viewer_frame_age",
        defaultEnabled = ViewerFeatureDefaults.FRAME_AGE,
        benchmarkExtra = "test_viewer_frame_age",
        titleRes = R.string.feat_viewer_frame_age,
        descriptionRes = R.string.feat_viewer_frame_age_description,
        iconRes = R.drawable.ic_visibility,
        group = GROUP,
        phoneTest = "T11"
    )

    val liveMediaState = FeatureSpec(
        id = "live_media_state",
        prefKey = "feature_live_media_state",
        defaultEnabled = ViewerFeatureDefaults.LIVE_MEDIA_STATE,
        benchmarkExtra = "test_live_media_state",
        titleRes = R.string.feat_live_media_state,
        descriptionRes = R.string.feat_live_media_state_description,
        iconRes = R.drawable.ic_visibility,
        group = GROUP,
        phoneTest = "T-LM1"
    )

    /**
     * Besides frameAge and liveMediaState, the list holds specs defined in AudioLiveFeatures and
     * CallBluetoothOutputFeature, so those are registered through this object as well.
     */
    val all: List<FeatureSpec> = listOf(
        frameAge,
        AudioLiveFeatures.audioLive,
        liveMediaState,
        CallBluetoothOutputFeature.spec
    )

    /**
     * Every call registers all four entries again.
     */
    fun registerAll() {
        all.forEach { FeatureCatalog.register(it) }
    }
}
