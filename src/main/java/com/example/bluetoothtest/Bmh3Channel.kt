package com.example.bluetoothtest

/**
 * Message channel of an established session.
 */
interface Bmh3Channel {
    /** Sends one message. */
    fun send(message: ByteArray)

    /** Receives one message. */
    fun receive(): ByteArray
}
