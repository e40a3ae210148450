/*
 * Builds the call UX switches from one of two sources. In a debug benchmark launch every switch
 * comes straight from intent extras. Otherwise audio focus and ringer policy are forced on and
 * concealment off. The remaining four switches are each resolved through CallFeatureResolver from
 * extras and stored values.
 */
package com.example.bluetoothtest

/** Call UX feature switches; debug benchmark launches can override them through intent extras. */
data class CallUxSettings(
    val audioFocus: Boolean = false,
    val ringerPolicy: Boolean = false,
    val ringback: Boolean = false,
    val callStyleNotifications: Boolean = false,
    val proximityCameraPause: Boolean = false,
    val audioConcealment: Boolean = false,
    val lockScreen: Boolean = false,
) {
    companion object {
        /**
         * Keys looked up through extra in the benchmark branch of resolve, one per switch.
         */
        const val EXTRA_AUDIO_FOCUS = "test_call_audio_focus"
        const val EXTRA_RINGER_POLICY = "test_call_ringer_policy"
        const val EXTRA_RINGBACK = "test_call_ringback"
        const val EXTRA_CALL_STYLE = "test_call_style_notification"
        const val EXTRA_PROXIMITY_CAMERA_PAUSE = "test_call_proximity_camera_pause"
        const val EXTRA_AUDIO_CONCEAL = "test_call_audio_conceal"
        const val EXTRA_LOCK_SCREEN = "test_call_lock_screen"

        /**
         * The extras branch needs both debugBuild and benchmarkLaunch true. By default stored
         * returns null for every key.
         */
        fun resolve(
            debugBuild: Boolean,
            benchmarkLaunch: Boolean,
            stored: (String) -> Boolean? = { null },
            extra: (String) -> Boolean,
        ): CallUxSettings = if (debugBuild && benchmarkLaunch) {
            // Stored values are not consulted here, so each switch is exactly what extra returns
            // for its key.
            CallUxSettings(
                audioFocus = extra(EXTRA_AUDIO_FOCUS),
                ringerPolicy = extra(EXTRA_RINGER_POLICY),
                ringback = extra(EXTRA_RINGBACK),
                callStyleNotifications = extra(EXTRA_CALL_STYLE),
                proximityCameraPause = extra(EXTRA_PROXIMITY_CAMERA_PAUSE),
                audioConcealment = extra(EXTRA_AUDIO_CONCEAL),
                lockScreen = extra(EXTRA_LOCK_SCREEN),
            )
        } else {
            CallUxSettings(
                audioFocus = true,
                ringerPolicy = true,
                ringback = resolveOn(extra, stored, CallFeature.RINGBACK),
                callStyleNotifications = resolveOn(extra, stored, CallFeature.CALL_NOTIFICATIONS),
                proximityCameraPause = resolveOn(extra, stored, CallFeature.EAR_CAMERA_PAUSE),
                // Loss concealment is only enabled through the debug benchmark extras.
                audioConcealment = false,
                lockScreen = resolveOn(extra, stored, CallFeature.LOCK_SCREEN_CALLS),
            )
        }

        /**
         * Passes false as each feature's default; precedence between extra and stored is left to
         * CallFeatureResolver.
         */
        private fun resolveOn(
            extra: (String) -> Boolean,
            stored: (String) -> Boolean?,
            feature: CallFeature,
        ): Boolean = CallFeatureResolver.enabled(feature, false, extra, stored)
    }
}
