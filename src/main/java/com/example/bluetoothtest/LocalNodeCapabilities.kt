package com.example.bluetoothtest

/**
 * The capability set this phone offers to the mesh.
 *
 * The codec masks are derived from [VideoCodec]'s available encoders and decoders.
 */
object LocalNodeCapabilities {

    /**
     * @param maxChildren how many children this node accepts; advertised as given.
     */
    fun forTransport(transport: BluetoothTransportOption, maxChildren: Int = 0): NodeCapabilities =
        NodeCapabilities(
            transportMask = transport.capabilityMask,
            encodeCodecMask = VideoCodec.availableEncoders().fold(0) { mask, codec -> mask or codec.capabilityMask },
            decodeCodecMask = VideoCodec.availableDecoders().fold(0) { mask, support -> mask or codecCapabilityMask(support.protocolId) },
            maxBitrateKbps = transport.maxVideoBitrateKbps,
            maxChildren = maxChildren,
        )
}
