package com.example.bluetoothtest

/**
 * Client-side policy for scanning the displayed code: the contact tag to
 * match, the responder check, and which adverts to dial.
 */
object QrScanPolicy {
    /** The scan's search window. */
    const val SEARCH_MS = 10_000L

    fun tag(payload: Bvmid2Payload): Bmh3ContactTag =
        Bmh3ContactTag(
            key = Bmh3Crypto.qrTagKey(payload.kQr),
            binding = Bmh3Crypto.advertBinding(payload.rdi, 0, null),
            expectedPeer = payload.fingerprint.nodeId,
        )

    /**
     * The responder must be exactly the scanned code's key, and not a
     * pseudonym.
     */
    fun checkResponder(
        payload: Bvmid2Payload,
        peer: Bmh3Peer,
    ) {
        if (peer.pseudonymous) throw Bmh3Failure("pseudonym answer to a verification code")
        if (IdentityFingerprint.fromPublicKey(peer.spki) != payload.fingerprint) {
            throw Bmh3Failure("not the code's key")
        }
    }

    /**
     * Distinct addresses of rotating, zero-route-cost adverts whose node-id
     * prefix equals the code's Rdi.
     */
    fun addressesToTry(
        payload: Bvmid2Payload,
        seen: List<Pair<String, DiscoveryAnnouncement>>,
    ): List<String> =
        seen
            .filter { (_, ann) -> ann.rotating && ann.routeCost == 0 && ann.nodeIdPrefix.contentEquals(payload.rdi) }
            .map { it.first }
            .distinct()
}
