package com.example.bluetoothtest

/**
 * Logs whether the requested stream combination is reported as supported,
 * together with the camera's hardware level.
 */
data object CameraStreamCombinationCheck : DevicePolicyEffect {
    /**
     * A fixed description; a data object carries no state to report.
     */
    override fun describe(): String = "log isSessionConfigurationSupported and the hardware level for the requested streams"
}
