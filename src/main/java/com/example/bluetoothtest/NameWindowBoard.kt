package com.example.bluetoothtest

/**
 * Puts together the names that arrive through the pages, checked against the
 * commitment each offer carries ([WindowOffer]).
 */
object NameWindowBoard {
    val assembler = NamePageAssembler()

    /** Records the commitment of an offer that carries one. */
    fun onOffer(offer: DiscoveryAnnouncement) {
        // Offers with no commitment are ignored. Entries are keyed by nodeIdPrefix.
        WindowOffer.commitment(offer)?.let { assembler.onOffer(offer.nodeIdPrefix, it) }
    }

    /** Hands a received page to the assembler. */
    fun onPage(page: NamePage) = assembler.onPage(page)

    /**
     * Looked up by the same nodeIdPrefix that onOffer records.
     */
    fun claimedName(offer: DiscoveryAnnouncement): String? =
        assembler.claimedName(offer.nodeIdPrefix)
}
