/*
 * Default on or off states that each CallFeature entry takes as defaultOn, together with the app
 * settings preferences name.
 */
package com.example.bluetoothtest

object CallFeatureDefaults {
    const val APP_SETTINGS_PREFERENCES = "bluetooth_video_settings"
    const val VOICE_CALLS = true
    const val RINGBACK = true
    const val EAR_CAMERA_PAUSE = true
    const val LOCK_SCREEN_CALLS = true
    const val CALL_NOTIFICATIONS = true
    const val MESSAGES = true
    /**
     * The only feature here that starts off.
     */
    const val AUTO_SYNC = false
    const val NAMES_AND_TITLES = true
}
