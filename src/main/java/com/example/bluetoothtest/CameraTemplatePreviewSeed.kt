package com.example.bluetoothtest

/**
 * Prefer `TEMPLATE_PREVIEW` for a camera family's repeating video request.
 */
data object CameraTemplatePreviewSeed : DevicePolicyEffect {
    /**
     * Describes the proposal only; this object applies no template itself.
     */
    override fun describe() =
        "proposal: TEMPLATE_PREVIEW preferred for the repeating request on this family"
}
