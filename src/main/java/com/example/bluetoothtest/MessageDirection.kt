package com.example.bluetoothtest

/**
 * Which way a stored message travelled. Thread and archive records store the ordinal, so the
 * order of the constants must not change.
 */
enum class MessageDirection {
    IN,
    OUT,
}
