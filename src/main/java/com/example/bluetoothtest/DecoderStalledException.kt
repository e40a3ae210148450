package com.example.bluetoothtest

/** Session-fatal decoder trouble: the video decoder stopped consuming frames. */
class DecoderStalledException(
    message: String = STOPPED_CONSUMING,
) : IllegalStateException(message) {
    companion object {
        /**
         * Default message, exposed so callers can match it without repeating the string.
         */
        const val STOPPED_CONSUMING = "Video decoder stopped consuming frames"
    }
}
