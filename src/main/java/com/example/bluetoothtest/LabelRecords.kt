package com.example.bluetoothtest

/**
 * Seals and opens the stream emitter's labels for one secure hop.
 */
object LabelRecords {

    fun write(writer: HopRecordSink, sealer: EndToEndContentSealer, labels: List<ByteArray>) {
        // Only the first three labels are sealed. Any beyond that are dropped without notice.
        writer.write(
            SecureRecordType.END_TO_END_CONTENT,
            sealer.seal(EndToEndContentType.LABELS, 0, SignedLabelCodec.encodeContainer(labels.take(3))),
        )
    }

    fun read(reader: HopRecordSource, opener: EndToEndContentOpener): ByteArray {
        val record = reader.read()
        // Both checks throw IllegalArgumentException: first the hop record type, then the opened
        // content type.
        require(record.type == SecureRecordType.END_TO_END_CONTENT) { "Expected a LABELS record" }
        val opened = opener.open(record.payload)
        require(opened.type == EndToEndContentType.LABELS) { "Expected a LABELS record" }
        return opened.payload
    }

    /**
     * May a LABELS record cross this hop? Only when the link peer is the stream's endpoint peer,
     * and only toward a peer that negotiated labels.
     */
    fun streamHopNegotiated(
        localEnabled: Boolean,
        linkPeer: NodeId,
        endpointPeer: NodeId,
        peerCapabilities: NodeCapabilities,
    ): Boolean =
        PeerLabelFeature.negotiated(localEnabled, peerCapabilities) && linkPeer == endpointPeer
}
