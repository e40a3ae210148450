package com.example.bluetoothtest

/**
 * Client-side state for the quick-link result of scanning each other's screens.
 *
 * A scan first arms a confirmation card ("Is this X's screen you scanned?"); only the human's YES
 * records it as a scan by this phone. A scan of this phone by a peer is recorded separately, and
 * the two together make the pair [Outcome.VERIFIED_EACH_OTHER]. Whether a lease was then actually
 * stored, or the recognition was declined, decides the [QlResult].
 */
class MeetSession {
    /**
     * Derived only from scannedByMe and scannedMe; recognition and declines never change it.
     */
    enum class Outcome { NONE, YOU_VERIFIED, THEY_SCANNED_YOU, VERIFIED_EACH_OTHER }

    /**
     * Holds only scans the human confirmed with YES; an unconfirmed scan lives in pendingConfirm.
     */
    private val scannedByMe = HashSet<IdentityFingerprint>()
    /** Scanned a screen and is showing the card — awaiting the human's YES / NO. */
    private val pendingConfirm = HashMap<IdentityFingerprint, String>()
    /**
     * Filled directly from a peer's report, with no confirmation card.
     */
    private val scannedMe = HashSet<IdentityFingerprint>()
    /**
     * Entries are never removed, so a stored lease stays recognised for the life of this session.
     */
    private val recognised = HashSet<IdentityFingerprint>()

    /**
     * Set once a reuse alert is raised and kept for the rest of the session; raising it also drops
     * every pending confirmation card.
     */
    var reuseAlert = false
        private set

    /**
     * Any card still showing now gets false from confirmScreen; scans already confirmed are kept.
     */
    fun onReuseAlert() { reuseAlert = true; pendingConfirm.clear() }

    /** The confirmation card's prompt for a fingerprint this scan decoded, or null if it hasn't. */
    fun confirmationText(peer: IdentityFingerprint): String? =
        pendingConfirm[peer]?.let { "Is this $it's screen you scanned?" }

    /** Human answered the confirmation card. YES records the scan; NO forgets it. */
    fun confirmScreen(peer: IdentityFingerprint, yes: Boolean): Boolean {
        // An answer with no pending card (already answered, or cleared by a reuse alert) records
        // nothing and returns false.
        pendingConfirm.remove(peer) ?: return false
        if (yes) scannedByMe.add(peer)
        return yes
    }

    /**
     * This phone scanned a screen carrying [peer] and [claimedOrHandle]. [outcome] stays unchanged
     * until the human confirms the screen.
     */
    fun scanReached(peer: IdentityFingerprint, claimedOrHandle: String) {
        // A repeat scan of the same peer replaces the name shown on its card.
        pendingConfirm[peer] = claimedOrHandle
    }

    /** This device was just scanned by [peer]. */
    fun scannedByPeer(peer: IdentityFingerprint) {
        scannedMe.add(peer)
    }

    /** A lease with this peer was just stored: recognition cannot be undone. */
    fun leaseStored(peer: IdentityFingerprint, nowMs: Long = 0L) {
        recognised.add(peer)
        // A second lease for the same peer overwrites the time, restarting the "Call now" window.
        leaseStoredAt[peer] = nowMs
    }

    /** Called when the user explicitly declines recognition with a both-scanned peer. */
    fun declinedRecognition(peer: IdentityFingerprint) {
        // Checked after recognised in qlResult, so a stored lease wins over a decline.
        declined.add(peer)
    }

    /** What to say about this peer, or null when neither phone has scanned the other. */
    fun message(peer: IdentityFingerprint, name: String): String? = when (outcome(peer)) {
        Outcome.NONE -> null
        Outcome.YOU_VERIFIED -> "You scanned $name. $name has not scanned your code yet."
        Outcome.THEY_SCANNED_YOU -> "$name scanned your code. Now scan $name's code."
        // [recognised] is set only on an actual stored lease, so the wording tells the human
        // whether the phones already recognise each other or what to do next.
        Outcome.VERIFIED_EACH_OTHER ->
            if (peer in recognised)
                "You and $name scanned each other. Your phones now recognise each other, " +
                    "so you can call from Contacts."
            else
                "You and $name scanned each other. Scan each other's codes again, or call once " +
                    "from Nearby, so your phones recognise each other."
    }

    fun outcome(peer: IdentityFingerprint): Outcome = when {
        // Both-scanned is tested first; otherwise this phone's confirmed scan takes precedence.
        peer in scannedByMe && peer in scannedMe -> Outcome.VERIFIED_EACH_OTHER
        peer in scannedByMe -> Outcome.YOU_VERIFIED
        peer in scannedMe -> Outcome.THEY_SCANNED_YOU
        else -> Outcome.NONE
    }

    fun recognises(peer: IdentityFingerprint): Boolean = peer in recognised

    /** Peers whose both-scanned recognition was declined by the user. */
    private val declined = HashSet<IdentityFingerprint>()

    /**
     * Result of the quick link with this peer: null when neither phone scanned, one scan, or for a
     * both-scanned pair whether recognition was stored, declined or not finished.
     */
    fun qlResult(peer: IdentityFingerprint): QlResult? = when (outcome(peer)) {
        Outcome.NONE -> null
        Outcome.YOU_VERIFIED, Outcome.THEY_SCANNED_YOU -> QlResult.ONE_SCAN
        Outcome.VERIFIED_EACH_OTHER -> when {
            // A peer can be recognised yet still get ONE_SCAN if only one scan is recorded.
            peer in recognised -> QlResult.RECOGNISED
            peer in declined -> QlResult.DECLINED
            else -> QlResult.NOT_FINISHED
        }
    }

    /** "Call now" is shown for a recognised peer within [CALL_NOW_MS] of storing its lease. */
    fun callNowVisible(peer: IdentityFingerprint, nowMs: Long): Boolean {
        if (qlResult(peer) != QlResult.RECOGNISED) return false
        val added = leaseStoredAt[peer] ?: return false
        // Stored at 1_000 ms: at 60_999 the age is 59_999 and the button shows; at 61_000 it
        // hides.
        val age = nowMs - added
        // A negative age (clock earlier than the stored time) is not treated as inside the window.
        return age in 0L until CALL_NOW_MS
    }

    enum class QlResult { RECOGNISED, DECLINED, NOT_FINISHED, ONE_SCAN }

    private val leaseStoredAt = HashMap<IdentityFingerprint, Long>()

    companion object {
        /** Window after a lease is stored during which "Call now" is visible. */
        const val CALL_NOW_MS = 60_000L
    }
}
