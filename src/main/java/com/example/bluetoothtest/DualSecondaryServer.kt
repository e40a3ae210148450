package com.example.bluetoothtest

import java.io.Closeable

/** The listening half of a dual session. The host is given the factory, not the server. */
interface DualSecondaryServer : Closeable {
    /**
     * Called before the host decides to keep it; it may be closed right after.
     */
    fun start()
}
