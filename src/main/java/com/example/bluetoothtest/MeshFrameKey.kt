package com.example.bluetoothtest

import java.util.UUID

/** A frame has the same identity on every node regardless of the delivery path. */
data class MeshFrameKey(
    val streamId: UUID,
    val sourceNodeId: NodeId,
    val sequence: Long
)
