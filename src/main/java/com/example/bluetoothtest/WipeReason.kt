package com.example.bluetoothtest

/** Why an emergency wipe ran. Recorded in the [WipeReport]. */
enum class WipeReason {
    /** Panic trigger. */
    PANIC,

    /** Operator explicitly confirmed a wipe. */
    USER_CONFIRMED,

    /** Wipe triggered through the debug control. */
    DEBUG_CONTROL,

    /** A pending wipe resumed after a process death or reboot interrupted it. */
    RESUMED_AFTER_INTERRUPTION,
}
