package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

// Common handle for an LE CoC listening socket: exposes the listening PSM and
// accepts incoming connections; closing it closes the listener.
interface CocServerHandle<S : Closeable> : Closeable {
    /**
     * PSM the listener is bound to; peers must connect to this value.
     */
    val psm: Int
    /** Waits for a remote to connect and returns the connected socket. */
    @Throws(IOException::class)
    fun accept(): S
}
