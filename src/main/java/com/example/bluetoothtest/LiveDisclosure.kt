package com.example.bluetoothtest

/**
 * The one-time video-live disclosure: needed until it has been shown once, tracked by a device-wide
 * boolean stored under [PREF_VIDEO].
 */
object LiveDisclosure {
  /**
   * A different key would not find the stored flag, so the disclosure would show again.
   */
  const val PREF_VIDEO = "video_live_disclosed"

  fun needed(disclosed: Boolean): Boolean = !disclosed
}
