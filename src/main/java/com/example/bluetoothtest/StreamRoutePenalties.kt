/*
 * Records failed routes and, when known, their authenticated node, each with its own expiry. Every
 * call first prunes expired entries, and a lock guards both maps.
 */
package com.example.bluetoothtest

/**
 * Bounded negative cache for routes and authenticated nodes, each entry
 * expiring after its TTL.
 */
class StreamRoutePenalties(
    private val routeTtlMs: Long = ROUTE_TTL_MS,
    private val nodeTtlMs: Long = NODE_TTL_MS,
    private val maxEntries: Int = MAX_ENTRIES,
) {
    data class Route(
        val address: String,
        val prefixHex: String,
        val routeToken: Int,
    )

    private val routes = LinkedHashMap<Route, Long>()
    private val nodes = LinkedHashMap<NodeId, Long>()

    @Synchronized
    fun onMismatch(route: Route, authenticatedNode: NodeId?, nowMs: Long) {
        prune(nowMs)
        /**
         * Removing before reinserting moves the route to the end of insertion order, so a repeated
         * mismatch refreshes both its expiry and its place in eviction order.
         */
        routes.remove(route)
        routes[route] = nowMs + routeTtlMs
        if (authenticatedNode != null) {
            nodes.remove(authenticatedNode)
            nodes[authenticatedNode] = nowMs + nodeTtlMs
        }
        /**
         * The oldest insertions are dropped first once more than maxEntries are held: with 64, a
         * 65th route evicts the earliest one.
         */
        while (routes.size > maxEntries) routes.remove(routes.keys.first())
        while (nodes.size > maxEntries) nodes.remove(nodes.keys.first())
    }

    @Synchronized
    fun isPenalized(route: Route, authenticatedNode: NodeId?, nowMs: Long): Boolean {
        prune(nowMs)
        return routes.containsKey(route) ||
            authenticatedNode?.let(nodes::containsKey) == true
    }

    private fun prune(nowMs: Long) {
        routes.values.removeAll { it <= nowMs }
        nodes.values.removeAll { it <= nowMs }
    }

    companion object {
        const val ROUTE_TTL_MS = 120_000L
        const val NODE_TTL_MS = 600_000L
        const val MAX_ENTRIES = 64
    }
}
