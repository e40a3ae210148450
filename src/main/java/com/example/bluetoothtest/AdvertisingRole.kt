package com.example.bluetoothtest

/** What this phone currently is to the mesh, as seen by nearby scanners. */
enum class AdvertisingRole {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal comparison.
     */
    NONE,
    CALL_AVAILABLE,
    IN_CALL,
    LIVE_STREAM,
    WATCHING,
}
