/*
 * Holds the fields of one discovery announcement, and the constructor rejects any value that would
 * not fit the field's width on the wire. The version must be one of the three declared values. The
 * route-recovery flag and the recovery prefix must appear together. Because of these checks, the
 * codec can narrow each field to a byte or short without losing data.
 */
package com.example.bluetoothtest

data class DiscoveryAnnouncement(
    val nodeIdPrefix: ByteArray,
    val flags: Int,
    val capabilitySummary: Int,
    val streamToken: Int,
    val routeCost: Int,
    val sequence: Int,
    val streamWidth: Int = 0,
    val streamHeight: Int = 0,
    val streamFps: Int = 0,
    val streamBitrateKbps: Int = 0,
    val recoveryFromNodeIdPrefix: ByteArray? = null,
    val version: Int = FIXED_PREFIX_VERSION,
) {
    /**
     * This is true for both version 5 and version 8, so every window offer also counts as
     * rotating.
     */
    val rotating: Boolean
        get() = version == ROTATING_VERSION || version == WINDOW_VERSION

    val isWindowOffer: Boolean
        get() = version == WINDOW_VERSION

    init {
        require(
            version == FIXED_PREFIX_VERSION ||
                version == ROTATING_VERSION ||
                version == WINDOW_VERSION,
        ) { "Unsupported announcement version" }
        require(nodeIdPrefix.size == NODE_PREFIX_BYTES)
        // Single-byte fields are limited to 0..255 and two-byte fields to 0..65535; streamToken
        // has no check because it is written as a full four-byte Int.
        require(flags in 0..0xff)
        require(capabilitySummary in 0..0xff)
        require(routeCost in 0..0xff)
        require(sequence in 0..0xff)
        require(streamWidth in 0..0xffff)
        require(streamHeight in 0..0xffff)
        require(streamFps in 0..0xff)
        require(streamBitrateKbps in 0..0xffff)
        require(recoveryFromNodeIdPrefix == null || recoveryFromNodeIdPrefix.size == NODE_PREFIX_BYTES)
        // The 0x80 flag bit must be set exactly when a recovery prefix is present; for example,
        // flags 0x81 with a null prefix, or flags 0x01 with a prefix, both throw.
        require((flags and FLAG_ROUTE_RECOVERY != 0) == (recoveryFromNodeIdPrefix != null)) {
            "Route-recovery discovery metadata and flag must agree"
        }
    }

    companion object {
        const val FLAG_ACCEPTING_CONNECTIONS = 0x01
        const val FLAG_RELAY_CAPABLE = 0x02
        const val FLAG_STREAM_AVAILABLE = 0x04
        const val FLAG_GATT_TRANSPORT = 0x08
        const val FLAG_STREAM_PAUSED = 0x20
        const val FLAG_PRIVATE_CALL_AVAILABLE = 0x40
        const val FLAG_ROUTE_RECOVERY = 0x80
        const val FLAG_CLASSIC_TRANSPORT = 0x10
        const val SUMMARY_AUDIO_ONLY = 0x40
        const val NODE_PREFIX_BYTES = 6
        const val FIXED_PREFIX_VERSION = 2
        const val ROTATING_VERSION = 5
        const val WINDOW_VERSION = 8
        /** High bit of the sequence byte. */
        const val SEQUENCE_SOURCE_FULL = 0x80
        /** Low seven bits of the sequence byte. */
        const val SEQUENCE_GENERATION_MASK = 0x7F
    }
}
