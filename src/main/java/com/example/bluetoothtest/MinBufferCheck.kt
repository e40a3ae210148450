package com.example.bluetoothtest

/** Startup-time min-buffer checks (no resampling yet). */
object MinBufferCheck {
    /** @return a clear, actionable error message, or null when capture is viable. */
    fun captureProblem(minBufferBytes: Int): String? = if (minBufferBytes > 0) null else
        "This phone's microphone does not report a usable capture buffer for " +
            "48 kHz mono audio (getMinBufferSize=$minBufferBytes). Resampling is not " +
            "implemented; please report the phone."

    /**
     * Zero and negative values are rejected. getMinBufferSize reports failures as negative error
     * codes.
     */
    fun playbackProblem(minBufferBytes: Int, sampleRate: Int): String? = if (minBufferBytes > 0) null else
        "This phone's audio output does not report a usable buffer for $sampleRate Hz " +
            "audio (getMinBufferSize=$minBufferBytes). Resampling is not implemented; " +
            "please report the phone."
}
