package com.example.bluetoothtest

/** Notices handed to the host owner, with their user-facing text. */
internal enum class AudioCaptureNotice(val text: String) {
    /** The microphone delivers no sound. */
    CAPTURE_SILENT(
        "Your microphone is not picking up any sound. Another app or an assistant may " +
            "be using it. Check that it is not covered.",
    ),

    /** Android is withholding the microphone from this app. */
    MIC_BLOCKED(
        "Android is blocking this app's microphone right now (another app has priority, " +
            "or the microphone privacy switch is off).",
    ),

    /** [MIC_BLOCKED] with the privacy switch likely off. */
    MIC_PRIVACY_SWITCH(
        "The microphone privacy switch may be off. Turn it on in the quick settings so " +
            "the other person can hear you.",
    ),

    /** The device has no echo cancellation. */
    ECHO_RISK(
        "This phone has no echo cancellation. Use the earpiece or a headset so the other " +
            "person does not hear themselves.",
    ),

    /** The capture chain switched to a fallback source. */
    SOURCE_FALLBACK("Switched the microphone mode to recover sound."),
}
