/*
 * One observed route via a next hop; hopCount must be at least 1 and timestamps non-negative.
 */
package com.example.bluetoothtest

data class RouteCandidate(
    val destination: NodeId,
    val nextHop: NodeId,
    val hopCount: Int,
    val observedAtMs: Long,
) {
    init {
        require(hopCount > 0)
        require(observedAtMs >= 0)
    }
}
