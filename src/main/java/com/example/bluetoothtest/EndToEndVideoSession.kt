package com.example.bluetoothtest

import java.io.Closeable

data class EndToEndVideoSession(
    val peerNodeId: NodeId,
    val peerCapabilities: NodeCapabilities,
    val sealer: EndToEndContentSealer,
    val opener: EndToEndContentOpener,
    val peerFingerprint: IdentityFingerprint,
    // Optional bmh3 reveal session; peerNodeId stays the pseudonym until the
    // peer's identity is revealed.
    val reveal: Bmh3RevealSession? = null,
    // True when a QR handshake tag matched.
    val qrTagMatched: Boolean = false,
    // Call renewal key, derived at handshake; present only when both sides
    // support renewal.
    val renewalKey: ByteArray? = null,
    // Wi-Fi key; wiped by dropWifiKey() and close().
    val wifiKey: ByteArray? = null,
) : Closeable {
    // A pseudonymous peer whose identity has not been revealed yet.
    val peerIsPseudonym: Boolean
        get() = reveal != null && reveal.peerPseudonymous && reveal.revealed == null

    // The revealed node id when available, otherwise the handshake node id.
    val effectivePeerNodeId: NodeId
        get() = reveal?.revealed?.nodeId ?: peerNodeId

    /**
     * A completed reveal replaces the handshake fingerprint with one computed from the revealed
     * key.
     */
    val effectivePeerFingerprint: IdentityFingerprint
        get() = reveal?.revealed?.let { IdentityFingerprint.fromPublicKey(it.spki) } ?: peerFingerprint

    // A peer is verified only when it is not a pending pseudonym and stateOf
    // reports VERIFIED for its effective identity.
    fun peerVerifiedIn(stateOf: (NodeId, IdentityFingerprint) -> VerificationState): Boolean =
        !peerIsPseudonym &&
            stateOf(effectivePeerNodeId, effectivePeerFingerprint) == VerificationState.VERIFIED

    // Wipes the Wi-Fi key; safe to call again from close().
    fun dropWifiKey() {
        wifiKey?.fill(0)
    }

    /**
     * data class copy() shares these arrays, so closing any copy wipes the keys for every copy.
     */
    override fun close() {
        sealer.close()
        opener.close()
        reveal?.close()
        renewalKey?.fill(0)
        dropWifiKey()
    }
}
