package com.example.bluetoothtest

/**
 * Built contact-tag checks for a connection establishment.
 *
 * A check pairs a tag key τ with an advert binding β. Under the test lease
 * key every check is keyed by that key instead of a leased contact key.
 */
object Bmh3ContactTags {
    /**
     * The β over the selected advert's prefix with slot value 0. A rotating
     * advert binds no epoch; a fixed advert binds [wallEpoch].
     */
    fun bindingFor(
        selected: DiscoveryAnnouncement,
        wallEpoch: Long,
    ): ByteArray = Bmh3Crypto.advertBinding(
        selected.nodeIdPrefix,
        0,
        if (selected.rotating) null else wallEpoch,
    )

    /**
     * The initiator-side check for the selected advert, or null when there is
     * no selected advert, the operation is not aimed at the advert owner, or
     * no lease grant applies to a rotating advert.
     */
    fun initiatorTag(
        selected: DiscoveryAnnouncement?,
        wallEpoch: Long,
        source: Bmh3LeaseSource? = null,
        toAdvertOwner: Boolean = true,
    ): Bmh3ContactTag? {
        // No selected advert means no binding can be computed.
        selected ?: return null
        // Checked before the test seam, so the test key also yields null when the operation is not
        // aimed at the advert owner.
        if (!toAdvertOwner) return null
        // Test seam: a fixed per-build key, no expected peer.
        Bmh3Feature.testLeaseKey?.let { leaseKey ->
            return Bmh3ContactTag(Bmh3Crypto.contactTagKey(leaseKey), bindingFor(selected, wallEpoch))
        }
        // Outside the test seam a fixed advert never gets an initiator check.
        if (source == null || !selected.rotating) return null
        // The grant also carries the contact the check expects as peer.
        val grant = source.leaseFor(selected) ?: return null
        return Bmh3ContactTag(
            Bmh3Crypto.contactTagKey(grant.leaseKey),
            bindingFor(selected, wallEpoch),
            expectedPeer = grant.contact,
        )
    }

    /**
     * The responder-side checks. Under the test seam every rotating entry
     * gets a bare-slot binding, followed by the fixed prefix bound to the
     * epochs wallEpoch-1..wallEpoch+1; otherwise one check per entry with an
     * own day key.
     */
    fun responderChecks(
        rotatingEntries: List<OpeningEntry>,
        fixedPrefix: ByteArray,
        wallEpoch: Long,
        source: Bmh3LeaseSource? = null,
    ): List<Bmh3ContactTag> {
        // With the test key set, the lease source is never consulted; otherwise the real per-entry
        // checks apply.
        val leaseKey = Bmh3Feature.testLeaseKey ?: return realChecks(rotatingEntries, source)
        val key = Bmh3Crypto.contactTagKey(leaseKey)
        val checks = mutableListOf<Bmh3ContactTag>()
        for (entry in rotatingEntries) {
            checks += Bmh3ContactTag(key, Bmh3Crypto.advertBinding(entry.rdi, 0, null))
        }
        // ±1 epoch window over the fixed prefix.
        for (delta in -1L..1L) {
            // copyOf(6) truncates or zero-pads the prefix to 6 bytes; wall epoch 100 yields
            // bindings for 99, 100 and 101.
            checks += Bmh3ContactTag(
                key,
                Bmh3Crypto.advertBinding(fixedPrefix.copyOf(6), 0, wallEpoch + delta),
            )
        }
        return checks
    }

    private fun realChecks(
        entries: List<OpeningEntry>,
        source: Bmh3LeaseSource?,
    ): List<Bmh3ContactTag> {
        source ?: return emptyList()
        // Entries without an own day key are dropped, so the result can be shorter than entries.
        return entries.mapNotNull { entry ->
            Bmh3ContactTag(
                key = source.ownDayKey(entry)?.let { dayKey ->
                    val tagKey = Bmh3Crypto.contactTagKey(dayKey)
                    // Wipe the day key once the tag key is derived.
                    dayKey.fill(0)
                    tagKey
                } ?: return@mapNotNull null,
                binding = Bmh3Crypto.advertBinding(entry.rdi, 0, null),
            )
        }
    }
}
