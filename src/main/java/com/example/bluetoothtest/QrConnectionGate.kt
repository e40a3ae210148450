package com.example.bluetoothtest

/**
 * One attempted connection's host-side QR state: the gate handed to the
 * handshake tag match. It binds to one code, holds that code's reservation
 * and commits it at most once.
 */
class QrConnectionGate internal constructor(
    private val display: QrCodeDisplay,
) {
    private var boundCodeId = 0L

    /** Set once this connection has reserved the code for LINK. */
    @Volatile
    internal var linkReserved = false

    private var peerCommitted = false

    /** Bind to a code and return the tag-match hook that reserves it. */
    internal fun bind(
        codeId: Long,
        rdiHex: String,
    ): QrTagGate {
        boundCodeId = codeId
        return object : QrTagGate {
            override fun onTagMatch(
                purpose: Bmh3Purpose,
                msg1Ephemeral: ByteArray,
            ) {
                display.reserve(this@QrConnectionGate, codeId, purpose, msg1Ephemeral)
            }
        }
    }

    /** Commit the reservation for `peer`; succeeds at most once. */
    fun complete(peer: IdentityFingerprint): Boolean {
        if (peerCommitted) return false
        peerCommitted = display.commit(this, boundCodeId, peer)
        return peerCommitted
    }

    /**
     * The connection failed: a reservation held by this gate returns to LIVE.
     * After [complete] succeeded this does nothing.
     */
    fun fail() {
        if (!peerCommitted) display.release(this, boundCodeId)
    }
}
