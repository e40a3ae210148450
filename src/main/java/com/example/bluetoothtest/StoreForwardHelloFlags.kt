package com.example.bluetoothtest

/**
 * Capability bits exchanged in the store/forward HELLO.
 */
object StoreForwardHelloFlags {
    const val CHAT = 1 shl 0
    const val FILES = 1 shl 1
    const val PREKEYS = 1 shl 2

    /**
     * Bits outside this mask are not among the defined capabilities.
     */
    const val KNOWN = CHAT or FILES or PREKEYS
}
