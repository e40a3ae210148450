package com.example.bluetoothtest

/**
 * Notice when a black camera feed coincides with a camera privacy toggle.
 */
data object CameraPrivacyToggleNotice : DevicePolicyEffect {
    /**
     * Fixed text; this object carries no data.
     */
    override fun describe(): String =
        "notice when a black camera feed coincides with a camera privacy toggle"
}
