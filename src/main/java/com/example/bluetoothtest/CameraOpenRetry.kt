package com.example.bluetoothtest

/**
 * The device policy that turns on the camera-open retry.
 */
data object CameraOpenRetry : DevicePolicyEffect {
    /**
     * The text names both outcomes: transient errors retried, policy errors explained.
     */
    override fun describe(): String = "camera open errors: transient ones retried, policy ones explained"
}
