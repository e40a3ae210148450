package com.example.bluetoothtest

/** The two symptoms the decoder stall watchdog detects. */
enum class DecoderStallKind(val label: String) {
    /** Frames queued, no output passing the stall window. */
    NO_OUTPUT("no_output"),

    /** No input buffer available to the current feed target within the starvation window. */
    NO_INPUT_BUFFER("no_input_buffer"),
}
