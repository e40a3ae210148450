package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The one place the app dials a GATT client: spaces successive dials by [GattSwitches.settleMs],
 * runs connectGatt on the main looper when [GattSwitches.connectOnMain] asks for it (the calling
 * worker waits up to 5 s), and registers the new client with [GattResourceRegistry].
 */
object GattConnectCompat {
    private const val MAIN_WAIT_MS = 5_000L
    private var lastDialMs = 0L

    /** Dials [device] over [transport]; null when the stack would not start the connection. */
    @SuppressLint("MissingPermission")
    fun connect(
        device: BluetoothDevice,
        context: Context,
        callback: BluetoothGattCallback,
        transport: Int,
        label: String,
        initiatingPhys: Int = BluetoothDevice.PHY_LE_1M_MASK,
    ): BluetoothGatt? {
        settle()
        val dial = { device.connectGatt(context, false, callback, transport, LePhy.connectGattMask(initiatingPhys)) }
        val onMain = GattSwitches.connectOnMain && Looper.myLooper() != Looper.getMainLooper()
        val gatt = if (onMain) dialOnMain(dial) else dial()
        Log.i(
            "BluetoothVideo",
            "gatt_connect: owner=$label | peer=...${device.address.takeLast(5)} | arm=${if (onMain) "main" else "caller"}" +
                " | created=${gatt != null}",
        )
        gatt?.let {
            GattResourceRegistry.shared.registerObject(it, label, GattResourceRegistry.Kind.CLIENT, device.address) {
                runCatching { it.close() }
            }
        }
        return gatt
    }

    // A dial waits out the settle gap after the previous one; never on the main thread.
    private fun settle() {
        val gap = GattSwitches.settleMs.toLong()
        val waitMs = synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            val at = maxOf(now, lastDialMs + gap)
            lastDialMs = at
            at - now
        }
        if (waitMs > 0 && Looper.myLooper() != Looper.getMainLooper()) Thread.sleep(waitMs)
    }

    private fun dialOnMain(dial: () -> BluetoothGatt?): BluetoothGatt? {
        val result = AtomicReference<BluetoothGatt?>()
        val done = CountDownLatch(1)
        val abandoned = AtomicBoolean(false)
        Handler(Looper.getMainLooper()).post {
            try {
                if (!abandoned.get()) {
                    result.set(dial())
                    // The caller stopped waiting: nobody will register this client, so release it.
                    if (abandoned.get()) result.getAndSet(null)?.let { runCatching { it.close() } }
                }
            } finally {
                done.countDown()
            }
        }
        if (!done.await(MAIN_WAIT_MS, TimeUnit.MILLISECONDS)) abandoned.set(true)
        return result.getAndSet(null)
    }
}

/**
 * Asks the stack to drop its cached service table for [gatt] (the hidden BluetoothGatt.refresh(),
 * reached by reflection); false when the call is blocked or refused, and discovery then goes
 * ahead on the cache.
 */
internal fun refreshGattServices(gatt: BluetoothGatt): Boolean = runCatching {
    gatt.javaClass.getMethod("refresh").invoke(gatt) as? Boolean ?: false
}.getOrDefault(false)
