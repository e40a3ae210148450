package com.example.bluetoothtest

// Clears flag bits 0x10 and 0x20 from the media flags.
internal fun meshPacketFlags(mediaFlags: Int): Int {
    // For example, 0x3F becomes 0x0F, and every other bit passes through unchanged.
    return mediaFlags and 0x30.inv()
}
