package com.example.bluetoothtest

/**
 * Source of peer labels. [label] receives raw material and returns a label;
 * call sites use [PeerLabels.forPeer] rather than a provider directly.
 */
interface PeerLabelProvider {
    /**
     * When called through PeerLabels.forPeer, nodePrefixHex arrives already lowercased.
     */
    fun label(nodePrefixHex: String, contactName: String?): PeerLabel
}
