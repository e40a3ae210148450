package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class BleL2capControlConnection(
    val psm: Int,
    private val gatt: BluetoothGatt,
    private val phyStatus: BlePhyStatus,
    private val attempt: GattAttempt = GattAttempt(),
    private val adaptivePhy: AdaptivePhyLink? = null,
    private val phyPreference: BlePhyPreference = BlePhyPreference.TWO_M,
    private val phyDeferred: Boolean = false,
    private val priorityRequest: ((BleConnectionPriority) -> Boolean)? = null,
    private val gate: LlProcedureGate? = null,
) : Closeable {
    /**
     * Makes the deferred PHY request one-shot per connection, even with concurrent callers.
     */
    private val deferredPhyRequested = AtomicBoolean(false)

    init {
        val address = gatt.device?.address
        // Registered only when both are present. close() checks the same conditions so the same
        // pair is unregistered.
        if (adaptivePhy != null && address != null) AdaptivePhyRegistry.register(address, adaptivePhy)
        LeChildInterval.register(address, gatt)
    }

    /** One summary of the PHY(s) this connection negotiated. */
    val phySummary: String get() = phyStatus.summary

    /** Requests [priority] through the caller's hook while the attempt is active. */
    internal fun requestConnectionPriority(priority: BleConnectionPriority): Boolean =
        attempt.active && priorityRequest?.invoke(priority) == true

    /** When PHY selection was deferred, requests the preferred PHY once after connect and waits for the
     * result; on the main thread the request is only issued, not awaited. */
    internal fun requestPhyAfterConnect(link: String): CocPhyAfterConnect.Result? {
        // compareAndSet comes last, so the one-shot flag is consumed only when deferral is on and
        // the attempt is active.
        if (!phyDeferred || !attempt.active || !deferredPhyRequested.compareAndSet(false, true)) return null
        val waiter = CocPhyAfterConnect(
            requestPhy = {
                gatt.setPreferredPhy(phyPreference.mask, phyPreference.mask, phyPreference.option)
                true
            },
            readPhy = {
                gatt.readPhy()
                true
            },
            nowMs = SystemClock::elapsedRealtime,
            log = { line -> android.util.Log.i("BluetoothVideo", line) },
            expectedTx = LePhy.valueForMask(phyPreference.mask),
            gate = gate,
        )
        // PHY callbacks reach this waiter only for the length of this request. The finally block
        // detaches it on every exit path.
        phyStatus.listener = { tx, status, fromRead -> waiter.onPhy(tx, status, fromRead) }
        try {
        // The main thread must not block, so the request is issued without the waiter, logged as
        // pending, and null is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            gatt.setPreferredPhy(phyPreference.mask, phyPreference.mask, phyPreference.option)
            android.util.Log.i(
                "BluetoothVideo",
                "BENCHMARK link_phy: link=$link | requested=${phyPreference.label} | " +
                    "effective=pending | reason=after_connect | source=none | readFallback=false | waitedMs=0 | skipped=main-thread",
            )
            return null
        }
        return waiter.run(link, phyPreference.label, "after_connect")
        } finally {
            phyStatus.listener = null
        }
    }

    /** Re-requests [preference] on the already-open control link, through [gate] when one is set.
     * Returns whether the request was accepted, or issued without error when there is no gate. */
    internal fun requestPhyInPlace(
        preference: BlePhyPreference,
        label: String = "call_slow_2m_in_place",
    ): Boolean {
        if (!attempt.active) return false
        // Success means neither call threw, not that the PHY changed.
        val start: () -> Boolean = {
            runCatching {
                gatt.setPreferredPhy(preference.mask, preference.mask, preference.option)
                gatt.readPhy()
            }.isSuccess
        }
        // Without a gate the request runs at once. With a gate, the gate decides whether it
        // starts.
        val gate = gate ?: return start()
        return gate.submit(
            kind = LlProcedure.PHY,
            label = label,
            expectedTx = LePhy.valueForMask(preference.mask),
            start = start,
        ).accepted
    }

    /** Requests a PHY read while the attempt is active; true when the call didn't throw. */
    internal fun readPhyNow(): Boolean = attempt.active && runCatching { gatt.readPhy() }.isSuccess

    override fun close() {
        val address = gatt.device?.address
        if (adaptivePhy != null && address != null) AdaptivePhyRegistry.unregister(address, adaptivePhy)
        // Unregistering happens before the link is torn down.
        attempt.disconnectAndClose(gatt, "ble-control")
    }
}
