/*
 * Holds one group relay control message: its type, receiver node and payload bytes.
 */
package com.example.bluetoothtest

data class GroupRelayControlMessage(
    val type: GroupRelayControlType,
    val receiverNodeId: NodeId,
    val payload: ByteArray = byteArrayOf()
)
