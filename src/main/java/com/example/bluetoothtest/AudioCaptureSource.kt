package com.example.bluetoothtest

/**
 * One node of the capture source chain.
 */
internal enum class AudioCaptureSource {
    /**
     * AudioCaptureSourceChain.describe() prints these names as they stand, so renaming one changes
     * that text.
     */
    VOICE_COMMUNICATION,
    MIC,
    VOICE_RECOGNITION,
    UNPROCESSED,
    CAMCORDER,
    DEFAULT,
}
