package com.example.bluetoothtest

import java.io.Closeable

/**
 * Closing releases the reader, then the writer, then zeroes the hop key.
 */
data class SecureBluetoothSession(
    val peerNodeId: NodeId,
    val peerCapabilities: NodeCapabilities,
    val reader: SecureRecordReader,
    val writer: SecureRecordWriter,
    val peerBuildTag: BuildTag? = null,
    /** The peer identified itself as pseudonymous. */
    val peerPseudonymous: Boolean = false,
    /** This node runs pseudonymously on this session. */
    val ownPseudonymous: Boolean = false,
    /** The pseudonym id used by this node when [ownPseudonymous]. */
    val ownPseudonymNodeId: NodeId? = null,
    /** A QR tag matched the peer's. */
    val qrTagMatched: Boolean = false,
    /** Peer's relay-seek value. */
    val peerRelaySeek: Int = 0,
    /** This node set its Wi-Fi marker. */
    val ownWifiMarker: Boolean = false,
    /** The peer set its Wi-Fi marker. */
    val peerWifiMarker: Boolean = false,
    /** The peer's build tag enables Wi-Fi for this session. */
    val wifiBuildTagGate: Boolean = false,
    /** Key for this hop's Wi-Fi handoff, or null; zeroed by [dropWifiKey]. */
    val hopWifiKey: ByteArray? = null
) : Closeable {
    /**
     * Any one of the three flags opts in; all three must be false to stay out.
     */
    val wifiReadOptIn: Boolean get() = ownWifiMarker || peerWifiMarker || wifiBuildTagGate

    /**
     * Overwrites the array in place, so copies from copy() that share the same array also see
     * zeros; a null key does nothing.
     */
    fun dropWifiKey() { hopWifiKey?.fill(0) }

    override fun close() {
        reader.close()
        writer.close()
        dropWifiKey()
    }
}
