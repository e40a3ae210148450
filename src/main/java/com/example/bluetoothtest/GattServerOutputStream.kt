/*
 * Sends each chunk as one GATT notification to a single device and blocks the sending thread until
 * the server callback reports the result through onNotificationSent. Only one notification is in
 * flight at a time, tracked by the shared latch and status fields. close marks the stream closed,
 * closes the optional recovery and releases any send still waiting.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Build
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GattServerOutputStream(
    private val server: BluetoothGattServer,
    private val device: BluetoothDevice,
    private val characteristic: BluetoothGattCharacteristic,
    mtu: Int,
    override val recovery: GattChunkRecovery? = null,
) : ChunkedGattOutputStream() {
    override val payloadBytes: Int = gattChunkPayloadBytes(
        mtu,
        DebugTunables.experimentalAlignedGattWrites,
        GattSwitches.payload,
    )

    // Only set when the payload switch is not the default
    override val miscountGuardSdk: Int = if (GattSwitches.payload != GattSwitches.Payload.DEFAULT) Build.VERSION.SDK_INT else 0

    /**
     * Nullable, so when absent each send skips both the acquire and the onSent step.
     */
    private val byteWindow = GattByteWindow.fromSwitches()

    /**
     * Written by sendPacket and counted down by onNotificationSent or close, which may run on
     * other threads.
     */
    @Volatile
    private var notifyLatch: CountDownLatch? = null

    @Volatile
    private var notifyStatus = BluetoothGatt.GATT_FAILURE

    private val closed = AtomicBoolean(false)

    fun onNotificationSent(status: Int) {
        notifyStatus = status
        notifyLatch?.countDown()
    }

    override fun sendPacket(value: ByteArray) {
        if (closed.get()) throw IOException("GATT output is closed")
        byteWindow?.acquire(value.size)
        val latch = CountDownLatch(1)
        notifyLatch = latch
        // Reset to failure so a latch released without a callback, such as by close, is not read
        // as success.
        notifyStatus = BluetoothGatt.GATT_FAILURE

        // From API 33 the call returns a status code where 0 means success; older versions return
        // a Boolean.
        val queued = if (Build.VERSION.SDK_INT >= 33) {
            server.notifyCharacteristicChanged(device, characteristic, false, value) == 0
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.value = value
                server.notifyCharacteristicChanged(device, characteristic, false)
            }
        }
        if (!queued) throw IOException("GATT notification queue rejected a packet")
        if (!latch.await(8, TimeUnit.SECONDS)) throw IOException("GATT notification timed out")
        notifyLatch = null
        val failure = gattSendFailure(
            "GATT notification",
            notifyStatus,
            closed.get(),
        )
        if (failure != null) throw IOException(failure)
        // Reached only after a send reported no failure.
        byteWindow?.onSent(value.size)
    }

    override fun close() {
        closed.set(true)
        recovery?.close()
        // Lets a sender blocked in await return without waiting out the eight-second timeout.
        notifyLatch?.countDown()
    }
}
