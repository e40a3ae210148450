package com.example.bluetoothtest

/** Feature switch for audio-only live broadcasts and listening to them. */
object AudioLiveFeatures {
    val audioLive = FeatureSpec(
        id = "audio_live",
        prefKey = "feature_audio_live",
        defaultEnabled = false,
        benchmarkExtra = AudioLiveSettings.EXTRA_ENABLED,
        titleRes = R.string.feat_audio_live,
        descriptionRes = R.string.feat_audio_live_description,
        iconRes = R.drawable.ic_radio,
        group = ViewerFeatures.GROUP,
        // Debug launches may turn it on with test_audio_live=true, as the auto-start hint says.
        extraInAnyDebugLaunch = true,
    )

    /** Whether audio live is on; read from the catalog on every access. */
    val enabled: Boolean
        get() = FeatureCatalog.isEnabled(audioLive.id)
}
