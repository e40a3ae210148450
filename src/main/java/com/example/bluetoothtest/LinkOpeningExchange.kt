package com.example.bluetoothtest

// Exchanges the discovery opening on a freshly established link (see
// DiscoveryOpeningCodec).
internal object LinkOpeningExchange {

    // The exchange happens only when both sides advertise transport bit 0x8.
    fun negotiated(local: NodeCapabilities, peer: NodeCapabilities): Boolean {
        return (local.transportMask and 8) != 0 &&
            (peer.transportMask and 8) != 0
    }

    // Blocks until the peer's opening arrives; a non-negotiated link returns
    // null without any I/O.
    fun exchange(
        link: SecureBluetoothSession,
        local: NodeCapabilities,
        entries: List<OpeningEntry>,
    ): List<OpeningEntry>? {
        if (!negotiated(local, link.peerCapabilities)) return null
        link.writer.write(
            SecureRecordType.DISCOVERY_OPENING,
            DiscoveryOpeningCodec.encode(entries),
        )
        // Flushed before blocking on the read so the peer receives our opening.
        link.writer.flush()
        // Opening records are accepted only for this one read; finally resets the flag even if the
        // read throws.
        link.reader.acceptDiscoveryOpening = true
        val record = try {
            link.reader.read()
        } finally {
            link.reader.acceptDiscoveryOpening = false
        }
        // Any other record type fails with IllegalArgumentException.
        require(record.type == SecureRecordType.DISCOVERY_OPENING) {
            "Expected the discovery opening"
        }
        return DiscoveryOpeningCodec.decode(record.payload)
    }
}
