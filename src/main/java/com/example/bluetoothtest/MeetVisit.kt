package com.example.bluetoothtest

/**
 * Small client-side state for ONE visible Meet session.
 *
 * The token prevents a delayed operation from a closed session from touching the current one,
 * while the confirmed set keeps the fingerprints the human confirmed in this session.
 */
class MeetVisit {
    private var open = false
    /**
     * Increased on every begin and handed out as the visit id, so each visit's id is distinct.
     */
    private var token = 0L
    private val confirmed = HashSet<IdentityFingerprint>()
    private var reuse = false

    @Synchronized
    fun begin(): Long {
        open = true
        // A new visit starts with no confirmations and no reuse alert from the previous one.
        confirmed.clear()
        reuse = false
        return ++token
    }

    /**
     * Card YES / NO. An operation from an old token or a closed session is ignored, so it cannot
     * touch the same fingerprint in a new visit.
     */
    fun confirm(
        peer: IdentityFingerprint,
        recognise: Boolean = true,
        visit: Long? = null,
    ) {
        synchronized(this) {
            // A null visit skips the check entirely, so it applies even while the session is
            // closed.
            if (visit != null && (!open || visit != token)) return
            // NO removes an earlier YES for the same peer.
            if (recognise) confirmed += peer else confirmed -= peer
        }
    }

    @Synchronized
    fun end(visit: Long? = null) {
        // A null visit ends whichever session is current.
        if (visit != null && visit != token) return
        open = false
        confirmed.clear()
    }

    @Synchronized
    fun isOpen(visit: Long): Boolean = open && visit == token

    @Synchronized
    fun onReuseAlert() {
        reuse = true
    }

    /** A lease may be stored only for an identity the human confirmed in this open, unalerted session. */
    @Synchronized
    fun mayLease(peer: IdentityFingerprint) = open && !reuse && peer in confirmed

    @Synchronized
    fun reuseAlerted() = reuse
}
