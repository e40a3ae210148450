/*
 * On each tick, reads the encoder stats and converts the delivered and offered byte counters into
 * rates through the meter. It then feeds the queue age and those rates to the layer policy, and
 * pushes a new level to the encoder only when the policy reports a change. The meter and the
 * policy both carry state across ticks.
 */
package com.example.bluetoothtest

/** Binds live child-encoder counters, byte rates, and layer decisions. */
internal class RelayChildLayerController(
    private val readStats: () -> RelayChildLayerStats?,
    private val applyLevel: (RelayChildLevel) -> Unit,
    private val policy: RelayChildLayerPolicy = RelayChildLayerPolicy(),
    private val meter: RelayChildLinkMeter = RelayChildLinkMeter(),
) {
    /**
     * This is the policy's current level, which is not necessarily the last level applied.
     */
    val level: RelayChildLevel get() = policy.level

    fun onTick(
        nowMs: Long,
        deliveredBytes: Long,
        queueAgeMs: Long,
        childLate: Boolean,
    ): RelayChildLayerReport? {
        // Without stats the tick is skipped entirely: neither the meter nor the policy advances,
        // and null is returned.
        val stats = readStats() ?: return null
        // Any positive queue age marks the link as backlogged for the meter's capacity estimate.
        val rates = meter.onTick(
            nowMs = nowMs,
            deliveredBytes = deliveredBytes,
            offeredFullBytes = stats.offeredFullBytes,
            offeredBaseBytes = stats.offeredBaseBytes,
            backlogged = queueAgeMs > 0L,
        )
        val decision =
            policy.onSample(
                nowMs,
                RelayChildLayerSample(
                    queueAgeMs = queueAgeMs,
                    deliveredKbps = rates.deliveredKbps,
                    offeredFullKbps = rates.offeredFullKbps,
                    offeredBaseKbps = rates.offeredBaseKbps,
                    busyCapacityKbps = rates.busyCapacityKbps,
                    busyCapacityAgeMs = rates.busyCapacityAgeMs,
                    keyFrameBytes = stats.lastKeyFrameBytes,
                    keyFrameGrace = stats.keyFrameGrace,
                    childLate = childLate,
                    shedEvents = stats.shedEvents,
                    hasBaseLayer = stats.hasBaseLayer,
                    hasAudio = stats.hasAudio,
                ),
            )
        // The level is applied only when the policy reports a change, so an unchanged level is
        // never pushed again.
        if (decision.changed) {
            applyLevel(decision.level)
        }
        // The report bundles the decision with its inputs and is returned even when nothing
        // changed.
        return RelayChildLayerReport(
            decision = decision,
            queueAgeMs = queueAgeMs,
            rates = rates,
            stats = stats,
        )
    }
}
