package com.example.bluetoothtest

/**
 * The seam through which code asks whether a peer is a verified identity.
 */
interface VerifiedIdentityDirectory {
    /** True iff [node] is a verified node. */
    fun isVerifiedNode(node: NodeId): Boolean

    /** The verified label for [identityKey], or null when there is none. */
    fun verifiedLabel(identityKey: ByteArray): String?

    /** Whether the verification store could be read. */
    val readable: Boolean get() = true
}
