package com.example.bluetoothtest

/**
 * What the codec choice is for.
 */
enum class CodecChoiceMode(val label: String) {
    /**
     * Each label is the lowercase form of its constant name.
     */
    CALL("call"),

    /** A live stream. */
    STREAM("stream"),
}
