/*
 * Records a peer's source prefix, stream token and transport so that later announcements can be
 * checked for the same stream.
 */
package com.example.bluetoothtest

data class StreamReconnectTarget(
    val sourcePrefix: String,
    val streamToken: Int,
    val transport: BluetoothTransportOption,
) {
    /**
     * All three fields must agree, and the prefix is compared as its toHexKey string.
     */
    fun matches(announcement: DiscoveryAnnouncement): Boolean =
        sourcePrefix == announcement.nodeIdPrefix.toHexKey() &&
            streamToken == announcement.streamToken &&
            transport == announcement.transportOption()

    companion object {
        fun from(peer: BleL2capPeer): StreamReconnectTarget =
            StreamReconnectTarget(
                sourcePrefix = peer.announcement.nodeIdPrefix.toHexKey(),
                streamToken = peer.announcement.streamToken,
                transport = peer.announcement.transportOption(),
            )
    }
}
