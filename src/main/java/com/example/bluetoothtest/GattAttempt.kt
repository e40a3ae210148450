package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One GATT connection attempt with a cancel token: once cancelled, [active] is false, so a
 * late-arriving connection can be closed instead of adopted.
 */
class GattAttempt {
    /**
     * One-way flag: nothing resets it, so a cancelled attempt stays inactive.
     */
    private val cancelled = AtomicBoolean(false)

    /** Records every connection-state callback, plus connected and disconnected events. */
    val teardown = GattTeardownSignal()

    val active: Boolean get() = !cancelled.get()

    fun cancel() {
        cancelled.set(true)
    }

    /** The single entry point for GATT connection-state events. Returns whether the attempt is
     * still active. */
    fun onConnectionState(disconnected: Boolean, connected: Boolean = false): Boolean {
        // Events are recorded even after cancel, before the active check.
        teardown.onCallback()
        if (connected) teardown.onConnected()
        if (disconnected) teardown.onDisconnected()
        return active
    }

    fun disconnectAndClose(gatt: BluetoothGatt, owner: String) {
        // Cancelling first makes callbacks during teardown report the attempt inactive.
        cancel()
        GattClientTeardown.disconnectAndClose(gatt, teardown, owner)
    }
}
