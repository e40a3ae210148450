/*
 * Decides whether the viewer frame-age feature is on by passing the benchmark-launch flag and both
 * lookup functions, with ViewerFeatures.frameAge, to FeatureCatalog.resolve.
 */
package com.example.bluetoothtest

/** Resolves whether the viewer frame-age feature is enabled. */
object ViewerFrameAgeSettings {

    const val PREF_ENABLED = "feature_viewer_frame_age"
    const val EXTRA_ENABLED = "test_viewer_frame_age"

    internal fun resolve(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean,
    ): Boolean = FeatureCatalog.resolve(ViewerFeatures.frameAge, benchmarkLaunch, extra, stored)
}
