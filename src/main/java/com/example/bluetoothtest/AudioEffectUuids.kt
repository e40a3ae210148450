package com.example.bluetoothtest

/**
 * UUIDs of the AOSP software voice-processing effects.
 */
object AudioEffectUuids {
    /** AOSP software acoustic echo canceler. */
    const val AOSP_SOFTWARE_AEC = "bb392ec0-8d4d-11e0-a896-0002a5d5c51b"

    /** AOSP software noise suppressor. */
    const val AOSP_SOFTWARE_NS = "c06c8400-8e06-11e0-9cb6-0002a5d5c51b"

    /**
     * Matches either UUID case-insensitively. Null gives false.
     */
    fun isAospSoftware(uuid: String?): Boolean =
        uuid != null && (uuid.equals(AOSP_SOFTWARE_AEC, true) || uuid.equals(AOSP_SOFTWARE_NS, true))
}
