package com.example.bluetoothtest

/** Lease key granted for a contact; the key is copied on construction. */
class Bmh3LeaseGrant(val contact: NodeId, leaseKey: ByteArray) {
    /**
     * Later changes to the caller's array do not reach the grant.
     */
    val leaseKey: ByteArray = leaseKey.copyOf()
}
