/*
 * Declares the Bluetooth call-output switch: spec holds its preference key, benchmark extra, UI
 * resources and default-off state, and enabled asks FeatureCatalog by spec id.
 */
package com.example.bluetoothtest

/**
 * Feature switch for routing call audio to a Bluetooth headset.
 */
object CallBluetoothOutputFeature {
    const val PREF_ENABLED = "feature_call_bluetooth_output"
    const val EXTRA_ENABLED = "test_call_bluetooth_output"
    val spec = FeatureSpec(
        id = "call_bluetooth_output",
        prefKey = PREF_ENABLED,
        defaultEnabled = false,
        benchmarkExtra = EXTRA_ENABLED,
        titleRes = R.string.feat_call_bluetooth_output,
        descriptionRes = R.string.feat_call_bluetooth_output_description,
        iconRes = R.drawable.ic_headphones,
        group = "viewer",
        phoneTest = "T-OUT1",
    )

    /**
     * Has no backing field, so every read asks FeatureCatalog again.
     */
    val enabled: Boolean
        get() = FeatureCatalog.isEnabled(spec.id)
}
