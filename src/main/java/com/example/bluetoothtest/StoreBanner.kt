package com.example.bluetoothtest

/** The repair banner shown for the verified-contact store. */
enum class StoreBanner {
    /** The store reads fine: no banner. */
    NONE,
    /** A temporary failure: the store is retried, no reset offered. */
    RETRYING,
    /** The store cannot be read again: a reset is offered. */
    RESET_REQUIRED,
}
