/*
 * The mask depends only on the prefix, so XOR with it undoes itself: logicalFrom(forAdvertiser(t,
 * p), p) returns t.
 */
package com.example.bluetoothtest

/**
 * Masks a logical stream token with a value derived from the advertiser's
 * node id prefix; [logicalFrom] reverses the mask.
 */
object StreamRouteToken {
    private val ROUTE_DOMAIN = "bluetooth-video-route-v1".toByteArray(Charsets.UTF_8)

    fun forAdvertiser(logicalToken: Int, nodeIdPrefix: ByteArray): Int {
        require(logicalToken in 1..Int.MAX_VALUE) { "Logical stream tokens must be positive" }
        require(nodeIdPrefix.size == 6)
        return advertiserMask(nodeIdPrefix) xor logicalToken
    }

    fun logicalFrom(routeToken: Int, nodeIdPrefix: ByteArray): Int {
        require(nodeIdPrefix.size == 6)
        return advertiserMask(nodeIdPrefix) xor routeToken
    }

    private fun advertiserMask(nodeIdPrefix: ByteArray): Int {
        var result = 0x811c9dc5u
        // Each byte is XORed into the state before it is multiplied, and UInt multiplication wraps
        // modulo 2^32.
        ROUTE_DOMAIN.forEach { result = (result xor (it.toUInt() and 0xffu)) * 16777619u }
        nodeIdPrefix.forEach { result = (result xor (it.toUInt() and 0xffu)) * 16777619u }
        // Setting the top bit means the result of forAdvertiser, a positive token XORed with the
        // mask, is always negative as an Int.
        return (result or 0x8000_0000u).toInt()
    }
}
