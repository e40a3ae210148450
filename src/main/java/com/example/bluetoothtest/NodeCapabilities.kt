/*
 * Holds a node's transport and codec bit masks plus its bitrate and child limits. Construction
 * rejects any value too wide for the fixed fields that NodeCapabilitiesCodec writes.
 */
package com.example.bluetoothtest

data class NodeCapabilities(
    val transportMask: Int,
    val encodeCodecMask: Int,
    val decodeCodecMask: Int,
    val maxBitrateKbps: Int,
    val maxChildren: Int
) {
    companion object {
        const val TRANSPORT_CLASSIC = 1
        const val TRANSPORT_BLE_L2CAP = 2
        const val TRANSPORT_BLE_GATT = 4

        const val CODEC_VP9 = 1
        const val CODEC_AV1 = 2
        const val CODEC_H264 = 4
        const val CODEC_HEVC = 8
        const val DECODE_AV1_SOFTWARE = 16
        const val DECODE_PREFERS_VP9 = 128
    }

    /**
     * Each mask and maxChildren must fit one unsigned byte, and maxBitrateKbps must fit an
     * unsigned 16-bit value, otherwise IllegalArgumentException is thrown.
     */
    init {
        require(transportMask in 0..0xff)
        require(encodeCodecMask in 0..0xff)
        require(decodeCodecMask in 0..0xff)
        require(maxBitrateKbps in 0..0xffff)
        require(maxChildren in 0..0xff)
    }
}
