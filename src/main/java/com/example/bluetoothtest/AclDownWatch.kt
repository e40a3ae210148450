package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches for the ACL link to one device going down (ACTION_ACL_DISCONNECTED). Armed before the
 * link is closed, so a drop that comes quickly is not missed; [release] unregisters it.
 */
class AclDownWatch private constructor(
    private val context: Context,
    private val address: String,
) {
    private val down = CountDownLatch(1)
    private val released = AtomicBoolean(false)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothDevice.ACTION_ACL_DISCONNECTED) return
            val device = intent.deviceExtra() ?: return
            if (device.address.equals(address, ignoreCase = true)) down.countDown()
        }
    }

    private fun register() {
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // The broadcast comes from the system Bluetooth process.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /** Waits up to [timeoutMs] for the ACL to go down; true when it did. */
    fun await(timeoutMs: Long): Boolean = down.await(timeoutMs, TimeUnit.MILLISECONDS)

    /** Unregisters the watch; later calls do nothing. */
    fun release() {
        if (!released.compareAndSet(false, true)) return
        runCatching { context.unregisterReceiver(receiver) }
    }

    companion object {
        /** Arms a watch for [device]'s ACL going down. */
        fun forDevice(context: Context, device: BluetoothDevice): AclDownWatch =
            AclDownWatch(context.applicationContext ?: context, device.address).also { it.register() }

        @Suppress("DEPRECATION")
        private fun Intent.deviceExtra(): BluetoothDevice? =
            if (Build.VERSION.SDK_INT >= 33) {
                getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
    }
}
