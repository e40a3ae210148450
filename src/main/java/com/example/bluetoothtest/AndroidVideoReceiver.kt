package com.example.bluetoothtest

/** User-facing notice when the receiver fails to start; Classic stream joins get a hint on how to fix it. */
internal fun receiverStartupFailureNotice(
    transport: BluetoothTransportOption,
    streamToken: Int,
    detail: String,
    bondFree: Boolean = ClassicFeatures.current.bondFree,
): String =
    if (transport == BluetoothTransportOption.CLASSIC_RFCOMM && streamToken != 0) {
        // The Classic advice appears only when the transport is Classic RFCOMM and streamToken is
        // nonzero. A zero token, or any other transport, gets the plain "Receiver stopped" text.
        val fix = if (bondFree) {
            "Both phones need Connect without pairing turned on, and a stream reaches " +
                "only a phone this one has already met. Or switch the broadcaster to BLE GATT."
        } else {
            "Pair the phones if they are unpaired, turn on Connect without pairing " +
                "(Settings > Features) on both phones, or switch the broadcaster to BLE GATT."
        }
        "Classic connection did not start: $detail. The sender may be busy/full or out of reach. $fix"
    } else {
        "Receiver stopped: $detail"
    }

/** Every transport except direct BLE GATT uses periodic receiver heartbeats. */
internal fun usesPeriodicReceiverHeartbeat(transport: BluetoothTransportOption): Boolean =
    transport != BluetoothTransportOption.BLE_GATT

/** Heartbeats are sent for heartbeat transports, mesh links, and direct GATT when the debug switch is on. */
internal fun shouldSendPeriodicReceiverHeartbeat(
    transport: BluetoothTransportOption,
    meshLink: Boolean,
    debugDirectGattHeartbeat: Boolean = true,
): Boolean =
    usesPeriodicReceiverHeartbeat(transport) ||
        meshLink ||
        (transport == BluetoothTransportOption.BLE_GATT && debugDirectGattHeartbeat)

/** Child heartbeats are expected for heartbeat transports, relaying children, and direct GATT when the debug switch is on. */
internal fun shouldExpectPeriodicChildHeartbeat(
    transport: BluetoothTransportOption,
    childCanRelay: Boolean,
    debugDirectGattHeartbeat: Boolean = true,
): Boolean =
    usesPeriodicReceiverHeartbeat(transport) ||
        childCanRelay ||
        (transport == BluetoothTransportOption.BLE_GATT && debugDirectGattHeartbeat)

/** Receiver heartbeat interval; the same for every transport. */
internal fun receiverHeartbeatIntervalMs(
    transport: BluetoothTransportOption,
): Long {
    // The transport is not used. With this 2 s interval, the 6 s GATT timeout spans three
    // intervals and the 8 s timeout spans four.
    return 2_000L
}

/** Heartbeat timeout: 6 s on BLE GATT, 8 s otherwise. */
internal fun receiverHeartbeatTimeoutNs(
    transport: BluetoothTransportOption,
): Long = if (transport == BluetoothTransportOption.BLE_GATT) 6_000_000_000L else 8_000_000_000L

/** Sets the recovery discovery bit (128) only when a previous upstream is known. */
internal fun recoveryDiscoveryFlag(previousUpstreamNodeIdPrefix: ByteArray?): Int =
    if (previousUpstreamNodeIdPrefix == null) 0 else 128

/** The parent link counts as paused when explicitly paused or when accepted over Wi-Fi. */
internal fun parentLinkJudgedPaused(paused: Boolean, acceptKind: CarrierKind): Boolean =
    paused || acceptKind.isWifi

/**
 * The relay parent is silent when not paused and nothing has been read for `PARENT_SILENCE_NS`
 * since the later of the last read and the start.
 */
internal fun relayParentSilent(
    nowNs: Long,
    lastReadNs: Long,
    startedNs: Long,
    paused: Boolean,
): Boolean = if (paused) false else nowNs - maxOf(lastReadNs, startedNs) >= PARENT_SILENCE_NS

/** A relay fits when its budget covers at least twice the per-link rate. */
internal fun relayFits(budgetKbps: Double, perLinkKbps: Double): Boolean =
    budgetKbps >= 2.0 * perLinkKbps

/** Quiet time after which a relay's parent counts as silent. */
internal const val PARENT_SILENCE_NS = 5_000_000_000L

/**
 * At 500 ms, ten checks fit within the 5 s PARENT_SILENCE_NS.
 */
internal const val PARENT_SILENCE_CHECK_MS = 500L
