package com.example.bluetoothtest

/**
 * Admits a peer's identity after a handshake proved it holds the key: the key must hash to the
 * node id it claimed, must not contradict a verified contact holding that node's prefix, and must
 * not be blocked. Admitted identities are remembered per node id for the session's verification
 * screens.
 */
object PeerIdentityGate {
    /** How many admitted node ids are remembered; the oldest is forgotten first. */
    const val MAX_AUTHENTICATED = 256

    /** The verified-contact store consulted on admission; null until identity verification starts. */
    @Volatile var store: VerifiedContactStore? = null

    private val authenticated = LinkedHashMap<NodeId, IdentityFingerprint>()

    /**
     * Admits [nodeId] presenting the identity key [spki] and returns its fingerprint. Throws
     * [IdentityMismatchException] for a key that is not the node's or not the verified contact's,
     * and SecurityException for a blocked person unless [refuseBlocked] is false (a call's answerer,
     * whose call gate declines a blocked caller as a person would).
     */
    fun admit(nodeId: NodeId, spki: ByteArray, refuseBlocked: Boolean = true): IdentityFingerprint {
        val fingerprint = IdentityFingerprint.fromPublicKey(spki)
        if (fingerprint.nodeId != nodeId) throw IdentityMismatchException("Identity key does not match its node id")
        // An unreadable store answers STORE_UNREADABLE and admits: the peer just stays unverified.
        if (store?.state(nodeId, fingerprint) == VerificationState.MISMATCH) {
            throw IdentityMismatchException("Identity key differs from the verified contact's")
        }
        if (refuseBlocked && PersonPolicy.blocked(fingerprint)) throw SecurityException("Peer is blocked")
        synchronized(authenticated) {
            // Re-inserted, so the latest admission is the last to be evicted.
            authenticated.remove(nodeId)
            authenticated[nodeId] = fingerprint
            while (authenticated.size > MAX_AUTHENTICATED) authenticated.remove(authenticated.keys.first())
        }
        return fingerprint
    }

    /** The fingerprint [nodeId] was last admitted with in this process, or null. */
    fun authenticated(nodeId: NodeId): IdentityFingerprint? = synchronized(authenticated) { authenticated[nodeId] }

    /** Forgets every admitted identity and the store. */
    internal fun clearForWipe() {
        synchronized(authenticated) { authenticated.clear() }
        store = null
    }
}
