package com.example.bluetoothtest

/**
 * Result of one relay step; the envelope and the rejection are both optional.
 */
data class RelayResult(
    val forwardedEnvelope: MeshEnvelope?,
    val queuedChildren: Set<NodeId>,
    val laggingChildren: Set<NodeId>,
    val rejection: RelayRejection?,
    val keyFrameReRequest: Boolean = false
)
