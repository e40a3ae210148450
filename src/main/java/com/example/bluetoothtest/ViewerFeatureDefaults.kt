package com.example.bluetoothtest

/**
 * Default enabled states of the viewer features.
 */
internal object ViewerFeatureDefaults {
    /**
     * Both viewer features start disabled until the user enables them.
     */
    const val FRAME_AGE = false
    const val LIVE_MEDIA_STATE = false
}
