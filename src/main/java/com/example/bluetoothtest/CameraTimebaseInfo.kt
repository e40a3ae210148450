package com.example.bluetoothtest

/**
 * Camera timestamps may not follow
 * `SENSOR_INFO_TIMESTAMP_SOURCE` on this family.
 */
data object CameraTimebaseInfo : DevicePolicyEffect {
    /**
     * Informational effect; it only carries the caveat text and applies nothing.
     */
    override fun describe() =
        "information: camera timestamps may not follow SENSOR_INFO_TIMESTAMP_SOURCE"
}
