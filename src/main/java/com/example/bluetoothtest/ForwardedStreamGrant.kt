package com.example.bluetoothtest

import java.util.UUID

/**
 * One source's grant to one forwarder: the stream id and 32-byte media key
 * the destination must adopt for the forwarded stream.
 */
data class ForwardedStreamGrant(
    val sourceNodeId: NodeId,
    val streamId: UUID,
    val key: ByteArray,
) {
    /**
     * The codec's fixed 68-byte layout depends on exactly 32 key bytes.
     */
    init {
        require(key.size == 32)
    }
}
