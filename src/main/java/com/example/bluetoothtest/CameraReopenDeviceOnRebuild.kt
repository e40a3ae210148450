package com.example.bluetoothtest

/**
 * A rebuild closes and reopens the `CameraDevice`.
 *
 * Proposed only by the experiment switch (see
 * [com.example.bluetoothtest.CameraSwitches]).
 */
data object CameraReopenDeviceOnRebuild : DevicePolicyEffect {
    /**
     * Fixed text; this effect carries no parameters.
     */
    override fun describe(): String =
        "camera rebuild closes and reopens the CameraDevice (Experimental switch)"
}
