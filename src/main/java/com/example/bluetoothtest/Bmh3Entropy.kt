package com.example.bluetoothtest

/** Source of the randomness used by the handshake. */
interface Bmh3Entropy {
    /** Creates a fresh ephemeral key pair. */
    fun ephemeral(): Bmh3Ephemeral

    /** Returns a fresh nonce. */
    fun nonce(): ByteArray

    /** Returns a random tag. */
    fun randomTag(): ByteArray
}
