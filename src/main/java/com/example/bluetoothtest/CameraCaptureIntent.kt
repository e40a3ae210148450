package com.example.bluetoothtest

/**
 * Build a capture request on [template].
 *
 * A template left off a request falls back to CaptureRequest.Builder's own
 * default, so requests we build ourselves name theirs explicitly.
 */
internal data class CameraCaptureIntent(val template: CameraTemplate) : DevicePolicyEffect {
    /**
     * Prints the enum constant's name, so renaming a CameraTemplate value changes this text.
     */
    override fun describe(): String = "camera capture request template: ${template.name}"
}
