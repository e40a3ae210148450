/*
 * Disconnects a BluetoothGatt client and closes it, either at once on the caller's thread or on a
 * daemon thread after waiting for the client's first callback and/or a disconnect confirmation.
 * disconnectAndClose turns device policy, the debug override and the teardown signal into flags
 * and lambdas, and run only sequences those lambdas. A pending close for the device address is
 * begun before teardown and ended in the close's finally block, so it ends even when close throws.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.util.Log
import kotlin.concurrent.thread

object GattClientTeardown {
    /**
     * Pending closes keyed by device address, begun before teardown and ended once close has run.
     */
    val pendingCloses = PendingGattCloses()

    const val DISCONNECT_WAIT_MS = 2000L

    // Longest wait for a client's first callback before it is closed.
    const val REGISTRATION_WAIT_MS = 2000L

    const val PREVIOUS_CLOSE_WAIT_MS = 2500L

    /** The effective value: the debug override if set, the device policy otherwise. */
    fun deferredFor(fingerprint: DeviceTraits, override: Boolean?): Boolean =
        override ?: DeviceFamilyPolicy.gattContextMapRace(fingerprint)

    /**
     * A non-null debug override wins, even when it is false.
     */
    fun deferred(): Boolean = deferredFor(DeviceTraits.current(), DebugTunables.deferredGattClose)

    /**
     * Waiting is chosen only for a signal that has seen no callback and is younger than
     * REGISTRATION_WAIT_MS, with the switch on and a policy present; a throwing policy lookup
     * counts as no wait. A signal 1500 ms old waits, one 2500 ms old does not.
     */
    fun registrationWaitFor(signal: GattTeardownSignal?, nowNs: Long = System.nanoTime()): Boolean =
        signal != null &&
            !signal.callbackSeen &&
            signal.ageMs(nowNs) < REGISTRATION_WAIT_MS &&
            GattSwitches.closeDeferral &&
            runCatching { GattLinkPolicy.closeAfterRegistration() != null }.getOrDefault(false)

    fun disconnectWaitFor(deferred: Boolean, signal: GattTeardownSignal?): Boolean =
        deferred && (signal == null || signal.connectedSeen)

    fun disconnectAndClose(
        gatt: BluetoothGatt,
        signal: GattTeardownSignal? = null,
        owner: String = "gatt",
    ) {
        GattResourceRegistry.shared.markClosing(gatt)
        val addr = runCatching { gatt.device?.address }.getOrNull()
        LeChildInterval.unregister(addr, gatt)
        // No pending close is tracked when the address cannot be read.
        val pendingClose = addr?.let(pendingCloses::begin)
        run(
            deferred = disconnectWaitFor(deferred(), signal),
            disconnect = { gatt.disconnect() },
            awaitDisconnected = { signal?.await(it) ?: false },
            close = {
                try {
                    gatt.close()
                    // The peer is noted closed only when the registry still held a record for this
                    // object.
                    GattResourceRegistry.shared.releaseObject(gatt)?.peer?.let { peer ->
                        GattLinkLifetime.noteClosed(peer)
                    }
                } finally {
                    if (pendingClose != null && addr != null)
                        pendingCloses.end(addr, pendingClose)
                }
            },
            // The deferred close runs on its own daemon thread.
            async = {
                thread(
                    name = "GattTeardown-${owner}",
                    isDaemon = true,
                ) {
                    it()
                }
            },
            log = { Log.i("BluetoothVideo", it) },
            owner = owner,
            awaitRegistration =
                if (registrationWaitFor(signal)) {
                    signal?.let { ready: GattTeardownSignal ->
                        { maxWaitMs: Long -> ready.awaitCallback(maxWaitMs) }
                    }
                } else {
                    null
                },
        )
    }

    internal fun run(
        deferred: Boolean,
        disconnect: () -> Unit,
        awaitDisconnected: (Long) -> Boolean,
        close: () -> Unit,
        async: (body: () -> Unit) -> Unit,
        log: (String) -> Unit,
        owner: String,
        awaitRegistration: ((Long) -> Boolean)? = null,
    ) {
        // Disconnect errors are swallowed so that close always follows.
        runCatching { disconnect() }
        if (!deferred && awaitRegistration == null) {
            runCatching { close() }
            return
        }
        // Waits for registration and/or disconnect, then closes, off the caller's thread.
        async {
            val startedNs = System.nanoTime()
            val registered =
                awaitRegistration?.let { await -> runCatching { await(REGISTRATION_WAIT_MS) }.getOrDefault(false) }
            val confirmed =
                if (deferred) runCatching { awaitDisconnected(DISCONNECT_WAIT_MS) }.getOrDefault(false) else null
            runCatching { close() }
            // At least one wait ran to get here, so this is never empty, e.g.
            // "registration+disconnect".
            val how =
                buildString {
                    if (registered != null) append("registration")
                    if (registered != null && confirmed != null) append("+")
                    if (confirmed != null) append("disconnect")
                }
            log(
                "GATT client closed after $how: owner=$owner" +
                    " | registered=${registered ?: "n/a"}" +
                    " | confirmed=${confirmed ?: "n/a"}" +
                    " | waitedMs=${(System.nanoTime() - startedNs) / 1_000_000}",
            )
        }
    }
}
