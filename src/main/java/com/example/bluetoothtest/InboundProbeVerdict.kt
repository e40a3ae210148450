package com.example.bluetoothtest

/**
 * Pure inbound-probe verdict logic: maps the outcome of one dial to an
 * [InboundProbeResult].
 */
internal object InboundProbeVerdict {
    /** A dial counts as carried when its achieved rate reaches this share of
     *  the offered rate. */
    private const val CARRIED_SHARE = 0.5

    /** Achieved rate in kbps over the held time; 0 when nothing was held. */
    fun achievedKbps(ackedBytes: Long, heldMs: Long): Double =
        if (heldMs <= 0) 0.0 else ackedBytes * 8.0 / heldMs

    /**
     * Connect status `0x3E` (connection failed to be established).
     */
    const val GATT_CONN_FAIL_ESTABLISH = 0x3E

    /** Link status `0x08` (connection timeout). */
    const val GATT_CONN_TIMEOUT = 0x08

    /** Silence window after which a connected dial reads as
     *  [InboundProbeResult.SILENT]. */
    const val SILENT_MS = 3_000L

    /**
     * The verdict catalog, priority-ordered: establish failure, other connect
     * failure, missing service, silence or link timeout, early drop, then
     * carried versus low rate.
     */
    fun classify(
        connected: Boolean,
        connectStatus: Int?,
        serviceFound: Boolean,
        linkStatus: Int?,
        silentMs: Long,
        heldMs: Long,
        targetHoldMs: Long,
        ackedBytes: Long,
        offeredKbps: Int,
    ): InboundProbeResult = when {
        // This is checked first so the specific establish-failure code wins over the generic
        // timeout.
        !connected && connectStatus == GATT_CONN_FAIL_ESTABLISH -> InboundProbeResult.ESTABLISH_FAILED
        // Any other failed connect, including a null status, maps to CONNECT_TIMEOUT.
        !connected -> InboundProbeResult.CONNECT_TIMEOUT
        !serviceFound -> InboundProbeResult.NO_SERVICE
        // A link timeout or a long silence reads as SILENT before any hold or
        // rate check.
        linkStatus == GATT_CONN_TIMEOUT || silentMs >= SILENT_MS -> InboundProbeResult.SILENT
        // Any other link status counts as a drop only when the hold ended short of the target. A
        // full hold goes on to the rate check.
        linkStatus != null && heldMs < targetHoldMs -> InboundProbeResult.DROPPED
        // For example, 12000 acked bytes over 4000 ms is 24 kbps. That is carried against an offer
        // of 48 but low rate against 64.
        achievedKbps(ackedBytes, heldMs) >= offeredKbps * CARRIED_SHARE -> InboundProbeResult.CARRIED
        else -> InboundProbeResult.LOW_RATE
    }

}
