package com.example.bluetoothtest

interface Bmh3LeaseSource {
    fun deliveredTo(peer: NodeId): Boolean
    fun ownDayKey(entry: OpeningEntry): ByteArray?
    /** Returns the lease for the selected announcement, or `null` when none is granted. */
    fun leaseFor(selected: DiscoveryAnnouncement): Bmh3LeaseGrant?
}
