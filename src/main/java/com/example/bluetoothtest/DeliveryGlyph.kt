package com.example.bluetoothtest

/** The delivery state a message's tick glyph is generated from. */
enum class DeliveryGlyph {
    /**
     * Entries run from pending to read, with ERROR outside that progression.
     */
    CLOCK,       // pending
    UPLOAD,      // uploading
    CHECK,       // single tick
    CHECKS,      // two ticks
    CHECKS_READ, // read
    ERROR,       // delivery error
}
