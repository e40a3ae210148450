package com.example.bluetoothtest

/**
 * How a contact counts for reachability math.
 */
enum class ContactStanding {
    VERIFIED,
    NOT_VERIFIED,
    UNKNOWN
}
