package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class GattClientOutputStream(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic,
    mtu: Int,
    private val acknowledgedWrites: Boolean,
    onWriteTiming: ((String) -> Unit)?,
    /**
     * Address used to count the other live local GATT clients for the same peer
     * (see [otherLocalClients]); may be `null`.
     */
    private val peerAddress: String? = null,
    override val recovery: GattChunkRecovery? = null,
    /**
     * Reports a busy-wedge signal with a reason string, right before the write fails
     * with an IOException.
     */
    private val onWedged: (reason: String) -> Unit = {},
) : ChunkedGattOutputStream() {
    override val payloadBytes = gattChunkPayloadBytes(
        mtu = mtu,
        experimentalAligned = DebugTunables.experimentalAlignedGattWrites,
        payloadSwitch = GattSwitches.payload,
    )
    // The SDK level is reported only when the payload switch is not DEFAULT; otherwise the guard
    // value is 0.
    override val miscountGuardSdk = if (GattSwitches.payload != GattSwitches.Payload.DEFAULT) {
        Build.VERSION.SDK_INT
    } else {
        0
    }
    @Volatile
    private var writeLatch: CountDownLatch? = null
    // Timing is collected only in debug builds and only when a callback was supplied.
    private val writeTiming = onWriteTiming?.takeIf { BuildConfig.DEBUG }?.let(::GattWriteTiming)
    // Callbacks currently owed to this client, and the optional byte window.
    private val inFlight = AtomicInteger()
    private val byteWindow = GattByteWindow.fromSwitches()
    @Volatile
    private var writeCallbackAtNs = 0L
    private var nextWriteAtNs = 0L

    @Volatile
    private var writeStatus = BluetoothGatt.GATT_FAILURE
    private val closed = AtomicBoolean(false)
    // With busy-wedge recovery on: a shortened busy-retry budget, and a wedge check that
    // looks at this client's owed callbacks and at other local clients of the same peer.
    private val busyRetry = runCatching { BluetoothTransportPolicy.writeBusyRetry() }.getOrNull()
        ?.let { if (GattSwitches.busyWedgeRecovery) it.copy(retryWindowMs = 25L) else it }
    // Null unless the switch is on and a wedge recovery policy exists; without it, busy or false
    // returns are never treated as wedged.
    private val wedgeCheck = if (GattSwitches.busyWedgeRecovery &&
        runCatching { GattLinkPolicy.wedgeRecovery() }.getOrNull() != null
    ) {
        BusyWedgeCheck(
            ownOutstanding = { inFlight.get() > 0 },
            // Read-only probe for another live local client of this peer.
            otherLocalHolder = { otherLocalClients() > 0 },
        )
    } else null

    // Write callback: hands the status to the waiting writeOnce and releases its latch.
    fun onWrite(status: Int) {
        // Balances the increment taken when a write was accepted; the wedge check reads this
        // count.
        inFlight.decrementAndGet()
        if (writeTiming != null) writeCallbackAtNs = System.nanoTime()
        writeStatus = status
        // close() may also count down this latch; a callback arriving afterwards adds nothing.
        writeLatch?.countDown() // countDown() is idempotent; extra callbacks are harmless
    }

    override fun sendPacket(value: ByteArray) {
        if (closed.get()) throw IOException("GATT output is closed")
        val requestedType = if (acknowledgedWrites) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        var status = writeOnce(value, requestedType)
        // At most one retry, with the type gattWriteFallbackType picks from the first status; the
        // retry's status replaces the first.
        gattWriteFallbackType(acknowledgedWrites, status)?.let { fallback ->
            status = writeOnce(value, fallback)
        }
        gattSendFailure("GATT video write", status, closed.get())?.let { throw IOException(it) }
    }

    private fun writeOnce(value: ByteArray, requestedType: Int): Int {
        // Byte pacing: only the plain acknowledged path waits here (see paceWrite).
        paceWrite(value.size)
        byteWindow?.acquire(value.size)
        val free = CountDownLatch(1)
        // Publish the latch before queueing the write so an onWrite that arrives immediately still
        // finds it and releases this wait.
        writeLatch = free
        // Reset so a wait ended by close(), with no callback, reads as failure rather than an
        // earlier write's status.
        writeStatus = BluetoothGatt.GATT_FAILURE
        // Timing instrumentation: clock reads are only taken when a timing collector exists.
        val t0 = writeTiming?.let { System.nanoTime() } ?: 0L
        // Zero means no callback for this write, so a timestamp left by an earlier write is never
        // recorded against this one.
        if (writeTiming != null) writeCallbackAtNs = 0L
        var sentNs: Long? = null
        var outcome = "aborted"
        // The round trip is recorded on every outcome, not only on success.
        // sent/done = when the queueing call returned / when the wait ended; back = the
        // onWrite callback time, if a callback arrived.
        val status = try {
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                writeWhenNotBusy(value, requestedType) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    // The legacy API reads type and value from the shared characteristic object,
                    // so both are set right before the call.
                    characteristic.writeType = requestedType
                    characteristic.value = value
                    val legacyStarted = gatt.writeCharacteristic(characteristic)
                    // Count an accepted write; a false return that the wedge check flags
                    // is reported and fails the write.
                    if (legacyStarted) {
                        inFlight.incrementAndGet()
                    } else if (wedgeCheck?.wedged() == true) {
                        onWedged("false-return inFlight=${inFlight.get()} otherHolders=${otherLocalClients()}")
                        throw IOException("GATT video client wedged (write busy with nothing in flight)")
                    }
                    legacyStarted
                }
            }
            if (writeTiming != null) sentNs = System.nanoTime()
            if (started) {
                // If no callback arrives within 8 seconds, the write fails as a timeout and the
                // byte window gets no onSent.
                if (!free.await(8L, TimeUnit.SECONDS)) {
                    outcome = "timeout"
                    throw IOException("GATT video write timed out")
                }
                writeLatch = null
                byteWindow?.onSent(value.size)
                outcome = if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    "success"
                } else {
                    "status=$writeStatus"
                }
                writeStatus
            } else {
                outcome = "rejected"
                throw IOException("GATT video write queue rejected a packet")
            }
        } catch (t: Throwable) {
            writeTiming?.record(
                value.size, t0, sentNs, writeCallbackAtNs.takeIf { it != 0L }, System.nanoTime(), outcome,
            )
            throw t
        }
        writeTiming?.record(
            value.size, t0, sentNs, writeCallbackAtNs.takeIf { it != 0L }, System.nanoTime(), outcome,
        )
        return status
    }

    private fun writeWhenNotBusy(value: ByteArray, requestedType: Int): Int {
        val outcome = retryBusyGattWrite(
            statusBusy = BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY,
            policy = busyRetry,
            write = { gatt.writeCharacteristic(characteristic, value, requestedType) },
            sleep = { ms -> Thread.sleep(ms) },
            nowNs = System::nanoTime,
            isClosed = closed::get,
            wedgeCheck = wedgeCheck,
        )
        // One line per write that had to retry while the stack reported busy.
        if (outcome.retries > 0) {
            Log.i("BluetoothVideo", "GATT write busy: retries=${outcome.retries} | result=${outcome.result}")
        }
        if (outcome.wedged) {
            onWedged("busy=${outcome.result} inFlight=${inFlight.get()} otherHolders=${otherLocalClients()}")
            throw IOException("GATT video client wedged (write busy with nothing in flight)")
        }
        // A successful queue entry owes one onWrite callback on this client.
        if (outcome.result == BluetoothStatusCodes.SUCCESS) inFlight.incrementAndGet()
        return outcome.result
    }

    /** Other live local GATT clients for this peer. */
    private fun otherLocalClients(): Int =
        (GattResourceRegistry.shared.liveClientsFor(peerAddress) - 1).coerceAtLeast(0)

    /**
     * Blocks until sending [packetBytes] keeps the write rate within its byte budget.
     * Only the acknowledged path is paced; unacknowledged writes return immediately.
     */
    private fun paceWrite(packetBytes: Int) {
        if (!acknowledgedWrites) return
        val nowNs = System.nanoTime()
        val waitNs = nextWriteAtNs - nowNs
        if (waitNs > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(waitNs)
            } catch (e: InterruptedException) {
                // Restore the interrupt flag before converting to IOException so callers can still
                // see it.
                Thread.currentThread().interrupt()
                throw IOException("GATT video write pacing interrupted", e)
            }
        }
        // Scheduling from the later of now and the previous slot means idle time never builds
        // credit for a burst. nextWriteAtNs starts at 0, so the first write never waits.
        nextWriteAtNs = maxOf(System.nanoTime(), nextWriteAtNs) + gattWritePacingIntervalNs(
            packetBytes,
            24000,
        )
    }

    override fun close() {
        closed.set(true)
        recovery?.close()
        // Counting down makes writeOnce read the GATT_FAILURE status it set before queueing.
        // sendPacket then passes closed=true to gattSendFailure.
        writeLatch?.countDown() // wake the in-flight writeOnce
    }
}
