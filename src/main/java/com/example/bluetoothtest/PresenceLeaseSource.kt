package com.example.bluetoothtest

/**
 * BMH-3 lease source backed by the presence vault.
 */
object PresenceLeaseSource : Bmh3LeaseSource {
    override fun leaseFor(selected: DiscoveryAnnouncement): Bmh3LeaseGrant? {
        val vault = RotatingDiscovery.presenceVault() ?: return null
        // Only an unambiguous recognition yields a grant.
        val hit = RotatingDiscovery.recognize(selected).singleOrNull() ?: return null
        val contact = vault.contact(hit.contact) ?: return null
        // The lease is looked up for the day the recognized epoch falls in, not for today.
        val lease = contact.presence?.leasesByDay?.get(PresenceLeases.dayOf(hit.epoch))
            ?: return null
        return Bmh3LeaseGrant(hit.contact, lease)
    }

    override fun ownDayKey(entry: OpeningEntry): ByteArray? {
        val vault = RotatingDiscovery.presenceVault() ?: return null
        // Failing to read the current epoch gives no key rather than an exception.
        val nowEpoch = try {
            RotatingDiscovery.currentEpoch()
        } catch (_: Throwable) {
            return null
        }
        return vault.dayKey(entry.epoch, nowEpoch)
    }

    // True when the peer was delivered leases of the vault's current generation.
    override fun deliveredTo(peer: NodeId): Boolean {
        val vault = RotatingDiscovery.presenceVault() ?: return false
        val generation = vault.generation()
        // A generation of 0 or less never counts, so a contact's default deliveredGeneration of 0
        // cannot match.
        if (generation <= 0) return false
        return vault.contact(peer)?.deliveredGeneration == generation
    }
}
