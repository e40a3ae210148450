package com.example.bluetoothtest

import java.util.BitSet

/** The decision for one summary entry or pull request, as made by [StoreForwardNode]. */
sealed class StoreForwardAdmission {
    /**
     * Download the bundle under [role]. [missing] lists the chunks to request; a new bundle
     * ([acceptNewBundle]) also needs its header, a resumed one already holds it.
     */
    data class Want(
        val role: BundleRole,
        val recipientContacts: Set<NodeId>,
        val acceptNewBundle: Boolean,
        val missing: BitSet,
    ) : StoreForwardAdmission() {
        /** Whether the WANT asks for the header too. */
        val needHeader: Boolean get() = acceptNewBundle

        /** The contacts that may have sent the bundle. */
        val candidates: Set<NodeId> get() = recipientContacts
    }

    /** This bundle was already delivered to the peer that offers it: acknowledge it. */
    class AlreadyDelivered(val bundleId: ByteArray) : StoreForwardAdmission()

    /** Not taken, for [reason]. */
    data class Skip(val reason: StoreForwardRefusal) : StoreForwardAdmission()
}
