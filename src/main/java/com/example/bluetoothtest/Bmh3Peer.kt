/*
 * Holds a learned peer's key, id and capabilities, and reads its extension fields through
 * accessors.
 */
package com.example.bluetoothtest

/**
 * A learned BMH/3 peer with accessors over its extensions.
 */
class Bmh3Peer(
    val spki: ByteArray,
    val nodeId: NodeId,
    val capabilities: NodeCapabilities,
    val extensions: Bmh3Extensions,
) {
    val buildTag: BuildTag?
        get() = extensions.buildTag
    val pseudonymous: Boolean
        get() = extensions.pseudonym
    val relaySeek: Int
        get() = extensions.relaySeek ?: 0
    val wifiMarker: Boolean
        get() = extensions.wifi

    /**
     * Null without an opening extension; otherwise the stored bytes get the codec's MAGIC and a 1
     * byte prepended before decoding.
     */
    fun openingEntries(): List<OpeningEntry>? = extensions.opening?.let {
        DiscoveryOpeningCodec.decode(DiscoveryOpeningCodec.MAGIC + byteArrayOf(1) + it)
    }
}
