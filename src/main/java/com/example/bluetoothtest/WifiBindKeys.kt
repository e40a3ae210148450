package com.example.bluetoothtest

import java.io.Closeable

/**
 * The direction-key pair of one carrier session: one key for guest-to-host traffic,
 * one for host-to-guest traffic, each 32 bytes.
 */
class WifiBindKeys(
    guestToHost: ByteArray,
    hostToGuest: ByteArray,
) : Closeable {
    /**
     * These are owned copies, so close zeroes them without touching the caller's arrays.
     */
    private val g2h = guestToHost.copyOf()
    private val h2g = hostToGuest.copyOf()

    init {
        require(g2h.size == 32 && h2g.size == 32) { "carrier keys are 32 bytes" }
    }

    /** A copy of the key this role sends with. */
    fun sendKey(isGuest: Boolean): ByteArray = (if (isGuest) g2h else h2g).copyOf()

    /** A copy of the key this role receives with. */
    fun receiveKey(isGuest: Boolean): ByteArray = (if (isGuest) h2g else g2h).copyOf()

    /** Zeroes both keys. */
    override fun close() {
        // Keys handed out earlier are copies and stay intact after close.
        g2h.fill(0)
        h2g.fill(0)
    }
}
