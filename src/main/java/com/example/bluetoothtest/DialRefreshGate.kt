package com.example.bluetoothtest

/**
 * May a re-seen peer be adopted as a dial REFRESH of the peer the dial selected?
 *
 * - Only a sighting at the selected [DiscoveryAnnouncement.version] is accepted, so an older
 *   version never drags the dial back and a newer one is not adopted here either.
 * - When the selected route is direct (cost 0), only another direct sighting is accepted: a
 *   worse route must never displace a direct one. A relayed selection accepts any route cost.
 */
internal object DialRefreshGate {

    /** Adopt [candidate] as a refresh of the dial that selected a peer at ([selectedVersion],
     *  [selectedRouteCost]). */
    fun accepts(
        selectedVersion: Int,
        selectedRouteCost: Int,
        candidate: DiscoveryAnnouncement,
    ): Boolean =
        candidate.version == selectedVersion &&
            (selectedRouteCost > 0 || candidate.routeCost == 0)
}
