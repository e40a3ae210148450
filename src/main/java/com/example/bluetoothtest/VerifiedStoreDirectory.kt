/*
 * Answers identity questions from the verified-contact store: a key matches when its fingerprint
 * equals a stored contact's, and a node counts as verified only when the store reports VERIFIED
 * for it.
 */
package com.example.bluetoothtest

/** Adapts the persisted verified-contact store to [VerifiedIdentityDirectory]. */
class VerifiedStoreDirectory(private val store: VerifiedContactStore) : VerifiedIdentityDirectory {
    override val readable: Boolean get() = !store.isUnreadable()

    override fun verifiedLabel(identityKey: ByteArray): String? {
        // An empty key returns null before any fingerprint is computed.
        if (identityKey.isEmpty()) return null
        val fingerprint = IdentityFingerprint.fromPublicKey(identityKey)
        return store.all().firstOrNull { it.fingerprint == fingerprint }?.displayName
    }

    override fun isVerifiedNode(node: NodeId): Boolean =
            store.stateForNodeId(node) == VerificationState.VERIFIED
}
