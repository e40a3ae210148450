package com.example.bluetoothtest

/**
 * Admits child links under a fixed aggregate kbps cap that also counts the inbound rate, all under
 * the instance lock.
 */
class LinkAdmissionController(private val maximumAggregateKbps: Int) {
    private var inboundKbps = 0
    private val childReservations = LinkedHashMap<NodeId, Int>()

    init { require(maximumAggregateKbps > 0) }

    @Synchronized
    fun setInboundKbps(value: Int) {
        require(value >= 0)
        inboundKbps = value
    }

    /** Reattachment of the same child replaces that child's reservation instead of counting twice. */
    @Synchronized
    fun tryAdmit(child: NodeId, expectedKbps: Int): AdmissionDecision {
        require(expectedKbps > 0)
        val currentChild = childReservations[child] ?: 0
        // Example: cap 1000, inbound 400, children A=200 and B=300; re-admitting A gives aggregate
        // 700 and 300 available.
        val aggregate = inboundKbps + childReservations.values.sum() - currentChild
        val available = (maximumAggregateKbps - aggregate).coerceAtLeast(0)
        val accepted = expectedKbps <= available
        // A refused request leaves that child's existing reservation in place.
        if (accepted) childReservations[child] = expectedKbps
        return AdmissionDecision(accepted, aggregate, available)
    }

    @Synchronized
    fun release(child: NodeId) {
        childReservations.remove(child)
    }

    @Synchronized
    fun aggregateReservedKbps(): Int = inboundKbps + childReservations.values.sum()
}
