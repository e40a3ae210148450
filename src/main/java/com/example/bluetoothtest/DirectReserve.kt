package com.example.bluetoothtest

/** Outcome of reserving the shared Wi-Fi role for one Direct session. */
enum class DirectReserve {
    /**
     * The role was reserved; every other value means the reservation failed.
     */
    OK,
    BUSY_AWARE,
    BUSY_FOREIGN,
    BUSY_OWN,
}
