package com.example.bluetoothtest

/**
 * The packetiser's result: a packet to transmit, or an error. Errors are not exceptions — the caller
 * checks the result and acts on the [Error.reason].
 */
sealed class PacketiserResult {
    /**
     * A plain class, not a data class, so equality and hashing go by reference, not payload bytes.
     */
    class Packet(
        val payload: ByteArray,
        val keyFrame: Boolean,
        /** The packetised frame's width × height, or null when the frame has no geometry. */
        val codedSize: Pair<Int, Int>?
    ) : PacketiserResult()
    /**
     * detail defaults to empty, so reason alone must identify the error.
     */
    class Error(val reason: String, val detail: String = "") : PacketiserResult()
}
