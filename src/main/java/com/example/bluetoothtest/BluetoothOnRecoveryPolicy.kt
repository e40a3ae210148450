package com.example.bluetoothtest

/**
 * Per-component restart decisions, pure so the boundaries are testable
 * without a lifecycle.
 */
object BluetoothOnRecoveryPolicy {
    /**
     * Scanner: a halted or non-restartable scan is left alone; a paused one is
     * restarted. Otherwise a scan begun at or after the on-edge touched a live
     * adapter and needs no help, while one started before it is restarted.
     */
    fun scanner(
        state: ScanState,
        restartable: Boolean,
        startedAtMs: Long,
        onEdgeMs: Long,
    ): BluetoothOnDecision = when {
        // Order matters. Halted wins over everything, and paused restarts before the timestamp
        // test applies.
        state == ScanState.HALTED ->
            BluetoothOnDecision(false, "halted")
        !restartable ->
            BluetoothOnDecision(false, "not_restartable")
        state == ScanState.PAUSED ->
            BluetoothOnDecision(true, "paused_at_off")
        // A negative onEdgeMs means no on-edge time is known, so the scan is restarted. A start
        // equal to the on-edge, such as 1000 and 1000, counts as after and is left alone.
        onEdgeMs >= 0 && startedAtMs >= onEdgeMs ->
            BluetoothOnDecision(false, "started_after_adapter_on")
        else ->
            BluetoothOnDecision(true, "started_before_adapter_on")
    }

    /**
     * Discovery stream: restarted only when armed, on the camera screen, with
     * broadcast discovery and permissions in place.
     */
    fun streamOffer(
        armed: Boolean,
        cameraScreen: Boolean,
        broadcastDiscovery: Boolean,
        permissions: Boolean,
    ): BluetoothOnDecision = when {
        // The first failing check supplies the reason, so reordering these changes the logged
        // why-code.
        !armed -> BluetoothOnDecision(false, "stream_not_armed")
        !cameraScreen -> BluetoothOnDecision(false, "not_on_camera_screen")
        !broadcastDiscovery -> BluetoothOnDecision(false, "no_broadcast_discovery")
        !permissions -> BluetoothOnDecision(false, "permissions_missing")
        else -> BluetoothOnDecision(true, "offer_died_with_adapter")
    }

    /**
     * Keep the stream armed after an advertise failure while a recovery is
     * pending, so the on-edge can rebuild it.
     */
    fun keepStreamArmedAfterAdvertiseFailure(enabled: Boolean, recoveryPending: Boolean): Boolean =
        enabled && recoveryPending

    /** Defer the next stream offer start while a recovery is pending. */
    fun deferStreamOfferStart(enabled: Boolean, recoveryPending: Boolean): Boolean =
        enabled && recoveryPending

    /**
     * Viewer's outbound link: owed only while the receiver is up and a link
     * is alive.
     */
    fun viewerLink(running: Boolean, activeLink: Boolean): BluetoothOnDecision = when {
        // A closed receiver reports receiver_closed even when a link is also missing.
        !running -> BluetoothOnDecision(false, "receiver_closed")
        !activeLink -> BluetoothOnDecision(false, "no_active_link")
        else -> BluetoothOnDecision(true, "adapter_off")
    }

    /**
     * Private-call listener: only an idle, listening endpoint that is still
     * running is restarted.
     */
    fun callListener(running: Boolean, idle: Boolean, listening: Boolean): BluetoothOnDecision {
        return when {
            // A closed endpoint reports endpoint_closed before call or listening state is
            // considered.
            !running -> BluetoothOnDecision(false, "endpoint_closed")
            !idle -> BluetoothOnDecision(false, "call_active")
            !listening -> BluetoothOnDecision(false, "not_listening")
            else -> BluetoothOnDecision(true, "listener_died_with_adapter")
        }
    }
}
