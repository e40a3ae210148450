/*
 * Groups a sender's node id, mailbox bytes and content key.
 */
package com.example.bluetoothtest

class AuthenticatedSlot(
    val senderNodeId: NodeId,
    val senderMailbox: ByteArray,
    val contentKey: ByteArray,
)
