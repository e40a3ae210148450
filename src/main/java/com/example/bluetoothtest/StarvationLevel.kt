package com.example.bluetoothtest

/** How far a video rate falls short of the bits a picture size and frame rate need. */
enum class StarvationLevel {
    OK,
    WARN,
    STARVED,
}
