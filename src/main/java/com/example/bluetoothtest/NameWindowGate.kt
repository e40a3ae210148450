package com.example.bluetoothtest

/**
 * Runtime switch for who may enter a name window: when on, anyone may.
 */
object NameWindowGate {
    /**
     * Volatile so a change shows on every thread without a lock. Off by default.
     */
    @Volatile
    var allowAnyone: Boolean = false
}
