package com.example.bluetoothtest

import java.io.Closeable

/**
 * The identity-reveal ordering state machine for ONE BMH-3 session. Pure
 * logic — it sends nothing itself. Enforced invariants:
 *  - a pseudonymous peer ⇒ the reveal phase is mandatory;
 *  - each side reveals at most once;
 *  - the caller reveals only after verifying the callee;
 *  - the caller's signature chains the callee's record hash.
 */
class Bmh3RevealSession(
    val localRole: Int,                    // Bmh3Reveal.ROLE_CALLER or ROLE_CALLEE
    exporter: ByteArray,
    ownPseudonymSpki: ByteArray,
    peerPseudonymSpki: ByteArray,
    /** Whether THIS phone advertised a pseudonym (owns a reveal to send). */
    val ownPseudonymous: Boolean,
    /** Whether the peer advertised a pseudonym (will reveal to us). */
    val peerPseudonymous: Boolean,
    ownSpkis: List<ByteArray> = listOf(ownPseudonymSpki),
) : Closeable {
    /** Whether the reveal phase runs at all. */
    val active: Boolean get() = peerPseudonymous

    /** Copies, so the caller's arrays can be wiped independently. */
    private val exporter = exporter.copyOf()
    private val ownPseudonymSpki = ownPseudonymSpki.copyOf()
    private val peerPseudonymSpki = peerPseudonymSpki.copyOf()
    /**
     * With the default, verify rejects only a reveal naming our pseudonym, not one naming any
     * other key of ours.
     */
    private val ownSpkis = ownSpkis.map { it.copyOf() }

    init {
        // Any other value would make peerRole and the ordering checks treat this side as the
        // callee.
        require(localRole == Bmh3Reveal.ROLE_CALLER || localRole == Bmh3Reveal.ROLE_CALLEE)
    }

    private val peerRole
        get() = if (localRole == Bmh3Reveal.ROLE_CALLER) Bmh3Reveal.ROLE_CALLEE else Bmh3Reveal.ROLE_CALLER

    private var ownSent = false
    private var peerVerified: Bmh3Reveal.Verified? = null
    /**
     * The callee sets this to the hash of its own sent record, and the caller to the hash of the
     * callee's record as received. The caller's chained signature verifies only if both hash the
     * same bytes.
     */
    private var calleeRecordHash: ByteArray? = null // prior-hash for the caller
    // Hash of the verified peer record, used to recognize exact repeats.
    private var peerRecordHash: ByteArray? = null
    /**
     * Set by any Bmh3Failure in onPeerReveal and never cleared; from then on sendOwn throws and
     * callerMayReveal is false.
     */
    private var failed = false

    /** Whether this phone ever sent its own reveal. */
    @get:Synchronized
    val ownRevealSent get() = ownSent

    /** The peer's reveal, once verified. */
    @get:Synchronized
    val revealed: Bmh3Reveal.Verified? get() = peerVerified

    /** A pseudonymous caller may reveal only after verifying the callee. */
    @Synchronized
    fun callerMayReveal(): Boolean = localRole == Bmh3Reveal.ROLE_CALLER &&
        ownPseudonymous && peerPseudonymous && peerVerified != null && !ownSent && !failed

    /** Whether the peer's reveal is still owed and not yet verified. */
    @Synchronized
    fun peerRevealRequired(): Boolean =
        peerPseudonymous && peerVerified == null && (localRole == Bmh3Reveal.ROLE_CALLER || ownPseudonymous)

    /** This device's own reveal to send, signed over its REAL key. Enforces
     *  the ordering (callee reveals freely; the caller only after verifying
     *  the callee) and mints the callee's prior-hash for the caller. */
    @Synchronized
    fun sendOwn(real: SigningIdentity, entries: List<OpeningEntry>): ByteArray {
        // Both sides must be pseudonymous; a peer that declared no pseudonym never receives our
        // real key.
        if (!ownPseudonymous || !peerPseudonymous)
            throw Bmh3Failure("no reveal to a peer that did not declare a pseudonym")
        if (ownSent) throw Bmh3Failure("reveal already sent")
        if (failed) throw Bmh3Failure("reveal exchange failed")
        if (localRole == Bmh3Reveal.ROLE_CALLER && peerVerified == null)
            throw Bmh3Failure("caller reveals only after the callee")
        // A caller's entries must be empty; only the callee's reveal carries openings.
        if (localRole == Bmh3Reveal.ROLE_CALLER && entries.isNotEmpty())
            throw Bmh3Failure("only the callee opens a rotating ID")
        val prior = if (localRole == Bmh3Reveal.ROLE_CALLER) {
            // The caller sets this when it verifies the callee's reveal, which the check above
            // requires.
            calleeRecordHash ?: throw IllegalArgumentException("Required value was null.")
        } else ByteArray(0)
        val reveal = Bmh3Reveal.build(localRole, real, exporter, ownPseudonymSpki, peerPseudonymSpki, entries, prior)
        val encoded = DiscoveryExchange.encode(reveal)
        // The callee hashes exactly the bytes it returns, which are the bytes the caller hashes on
        // receipt.
        if (localRole == Bmh3Reveal.ROLE_CALLEE) {
            calleeRecordHash = Bmh3Crypto.sha256(encoded)
        }
        // Marked only after build and encode succeed, so a throw there leaves the reveal unsent.
        ownSent = true
        return encoded
    }

    /** Whether [record] repeats the peer's verified reveal exactly. */
    @Synchronized
    fun isRepeatOfVerified(record: DiscoveryExchange.IdentityReveal): Boolean {
        // Nothing counts as a repeat before a peer reveal has been accepted.
        val stored = peerRecordHash ?: return false
        return peerVerified != null &&
            Bmh3Crypto.sha256(DiscoveryExchange.encode(record)).contentEquals(stored)
    }

    /** Verify the peer's reveal and return it. Callee-then-caller: a
     *  caller reveal before this callee's own is rejected, and a second
     *  reveal is rejected. Any failure terminates the reveal exchange. */
    @Synchronized
    fun onPeerReveal(record: DiscoveryExchange.IdentityReveal): Bmh3Reveal.Verified =
        try {
            if (!peerPseudonymous) throw Bmh3Failure("reveal from a peer that did not declare a pseudonym")
            // An identical second copy also fails here and sets failed; isRepeatOfVerified can
            // recognize one beforehand.
            peerVerified?.let { throw Bmh3Failure("second reveal") }
            // The callee's prior is its own record hash, so it must have sent first.
            if (localRole == Bmh3Reveal.ROLE_CALLEE && !ownSent)
                throw Bmh3Failure("caller reveal before the callee's")
            val prior = if (localRole == Bmh3Reveal.ROLE_CALLEE) {
                calleeRecordHash ?: throw IllegalArgumentException("Required value was null.")
            } else ByteArray(0)
            val verified = Bmh3Reveal.verify(record, peerRole, exporter,
                peerPseudonymSpki, ownPseudonymSpki, ownSpkis, prior)
            // For the caller, the callee's reveal as received is the prior
            // record its own signature chains.
            if (localRole == Bmh3Reveal.ROLE_CALLER) {
                calleeRecordHash = Bmh3Crypto.sha256(DiscoveryExchange.encode(record))
            }
            peerVerified = verified
            // Set only after verify succeeds, so an unverified record never counts as a repeat.
            peerRecordHash = Bmh3Crypto.sha256(DiscoveryExchange.encode(record)) // after accept only
            verified
        } catch (e: Bmh3Failure) {
            // Reveal-exchange failures bind: no further own reveal is sent.
            failed = true
            throw e
        }

    override fun close() {
        // Only the exporter is wiped; the other copies hold public keys.
        exporter.fill(0)
    }
}
