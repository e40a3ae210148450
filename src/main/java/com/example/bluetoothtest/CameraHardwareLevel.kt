/*
 * Translates Camera2's integer hardware-level code into a named enum so callers switch on cases
 * rather than raw constants; anything unrecognized becomes UNKNOWN instead of failing.
 */
package com.example.bluetoothtest

import android.hardware.camera2.CameraMetadata

/** How much this camera exposes. */
enum class CameraHardwareLevel {
    LEGACY,
    LIMITED,
    FULL,
    LEVEL_3,
    EXTERNAL,
    UNKNOWN,
    ;

    companion object {
        /**
         * Both a null input and any integer outside the five listed constants fall to else, so
         * this never throws.
         */
        fun fromCamera2(value: Int?): CameraHardwareLevel = when (value) {
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> LEGACY
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> LIMITED
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> FULL
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> LEVEL_3
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> EXTERNAL
            else -> UNKNOWN
        }
    }
}
