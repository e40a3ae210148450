/*
 * Holds one peer's send and receive keys, each exactly 32 bytes.
 */
package com.example.bluetoothtest

data class MeshSessionKeys(
    val peerNodeId: NodeId,
    val sendKey: ByteArray,
    val receiveKey: ByteArray
) {
    init {
        require(sendKey.size == 32)
        require(receiveKey.size == 32)
    }
}
