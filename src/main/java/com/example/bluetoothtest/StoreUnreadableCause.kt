/*
 * Causes for an unreadable store, each marked transient or not.
 */
package com.example.bluetoothtest

enum class StoreUnreadableCause(val transient: Boolean) {
    CORRUPT_FILE(false),
    KEYSTORE_ERROR(true),
    IO_ERROR(true)
}
