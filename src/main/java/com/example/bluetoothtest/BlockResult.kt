package com.example.bluetoothtest

/**
 * The result of a block request.
 */
enum class BlockResult {
    /** The number was blocked. */
    BLOCKED,
    /** The number was already blocked. */
    ALREADY_BLOCKED,
    /** No blocking slots are left. */
    FULL,
    /** The block store could not be read. */
    STORE_UNREADABLE,
    /** Blocking was not available. */
    UNAVAILABLE,
}
