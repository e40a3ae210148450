package com.example.bluetoothtest

/**
 * The call features that can be switched on or off.
 *
 * [prefKey] is the stored preference key, if the feature has one; [benchmarkExtra] is the benchmark
 * launch extra that sets it; [defaultOn] is its default.
 */
enum class CallFeature(
    val prefKey: String?,
    val benchmarkExtra: String,
    val defaultOn: Boolean,
) {
    /**
     * Defaults come from CallFeatureDefaults so each value is kept in one place.
     */
    VOICE_CALLS(null, "test_voice_calls", CallFeatureDefaults.VOICE_CALLS),
    RINGBACK(null, "test_call_ringback", CallFeatureDefaults.RINGBACK),
    EAR_CAMERA_PAUSE(null, "test_call_proximity_camera_pause", CallFeatureDefaults.EAR_CAMERA_PAUSE),
    LOCK_SCREEN_CALLS(null, "test_call_lock_screen", CallFeatureDefaults.LOCK_SCREEN_CALLS),
    CALL_NOTIFICATIONS(null, "test_call_style_notification", CallFeatureDefaults.CALL_NOTIFICATIONS),
    /**
     * Only MESSAGES and AUTO_SYNC have stored keys. After a key is renamed, values already saved
     * under the old key are no longer read.
     */
    MESSAGES("experimental_store_forward", "test_store_forward", CallFeatureDefaults.MESSAGES),
    AUTO_SYNC("feature_sf_auto_sync", "test_sf_auto_sync", CallFeatureDefaults.AUTO_SYNC),
    NAMES_AND_TITLES(null, "test_peer_labels", CallFeatureDefaults.NAMES_AND_TITLES),
}
