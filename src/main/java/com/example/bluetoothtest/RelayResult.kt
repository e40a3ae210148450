/*
 * Holds the outcome of relaying one envelope: forwarded copy, child node sets, rejection and
 * overrun flag.
 */
package com.example.bluetoothtest

data class RelayResult(
    val forwarded: MeshEnvelope?,
    val targetChildNodeIds: Set<NodeId>,
    val waitingChildNodeIds: Set<NodeId>,
    val rejected: RelayRejection?,
    val shedChildOverrun: Boolean = false
)
