package com.example.bluetoothtest

import android.hardware.camera2.CameraMetadata

/** Camera2 `INFO_SUPPORTED_HARDWARE_LEVEL` codes, named once. */
object CameraLevelCodes {
    /**
     * Constant copies of the CameraMetadata codes, usable as when branches below.
     */
    const val LIMITED = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
    const val FULL = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
    const val LEGACY = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
    const val LEVEL_3 = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3
    const val EXTERNAL = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL

    /** How a level reads in a log. Nullable because the field needn't be present. */
    fun name(level: Int?): String = when (level) {
        LIMITED -> "LIMITED"
        FULL -> "FULL"
        LEGACY -> "LEGACY"
        LEVEL_3 -> "LEVEL_3"
        EXTERNAL -> "EXTERNAL"
        // An absent field reads "unknown". An unlisted code keeps its number, as level_<n>.
        null -> "unknown"
        else -> "level_$level"
    }

    /** Whether [level] is LEGACY. Null compares false. */
    fun isLegacy(level: Int?): Boolean = level == LEGACY
}
