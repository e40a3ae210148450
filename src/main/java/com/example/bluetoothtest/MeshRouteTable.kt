/*
 * Keeps one candidate per destination and next-hop pair, replacing it only with an equal or newer
 * observation. It picks the lowest hop count among candidates no older than staleAfterMs and
 * breaks ties by the most recent.
 */
package com.example.bluetoothtest

/** Tracks observed paths by selecting the fewest hops among recent neighbor candidates. */
class MeshRouteTable(
    private val localNodeId: NodeId,
    private val staleAfterMs: Long = 15_000L
) {
    private val routes = LinkedHashMap<Pair<NodeId, NodeId>, RouteCandidate>()

    init {
        require(staleAfterMs > 0L)
    }

    @Synchronized
    fun update(candidate: RouteCandidate) {
        // Routes through or to this node itself are ignored.
        if (candidate.nextHop == localNodeId || candidate.destination == localNodeId) {
            return
        }

        val key = candidate.destination to candidate.nextHop
        val current = routes[key]
        if (current == null || candidate.observedAtMs >= current.observedAtMs) {
            routes[key] = candidate
        }
    }

    @Synchronized
    fun best(destination: NodeId, nowMs: Long): RouteCandidate? {
        require(nowMs >= 0L)
        return routes.values
            .asSequence()
            .filter { it.destination == destination && nowMs - it.observedAtMs <= staleAfterMs }
            .minWithOrNull(
                compareBy<RouteCandidate> { it.hopCount }
                    .thenByDescending { it.observedAtMs }
            )
    }

    @Synchronized
    fun removeNextHop(nextHop: NodeId) {
        routes.entries.removeAll { it.value.nextHop == nextHop }
    }
}
