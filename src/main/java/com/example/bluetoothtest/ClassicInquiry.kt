package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One bounded Classic inquiry for phones that could host the app, used when a bond-free peer
 * could not be resolved from bonded or learned addresses.
 */
object ClassicInquiry {
    private const val POLL_MS = 250L

    /**
     * Runs discovery for at most [durationMs] (or until [isCancelled]) and returns the devices
     * found whose class can host the app, in the order they were found.
     */
    @SuppressLint("MissingPermission")
    fun findAppHosts(
        context: Context,
        adapter: BluetoothAdapter,
        durationMs: Long,
        isCancelled: () -> Boolean,
    ): List<BluetoothDevice> {
        val app = context.applicationContext ?: context
        val found = LinkedHashMap<String, BluetoothDevice>()
        val finished = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        @Suppress("DEPRECATION")
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        if (device != null) synchronized(found) { found.putIfAbsent(device.address, device) }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finished.countDown()
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        try {
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            if (!adapter.startDiscovery()) return emptyList()
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMs)
            while (!isCancelled() && System.nanoTime() < deadline) {
                if (finished.await(POLL_MS, TimeUnit.MILLISECONDS)) break
            }
        } finally {
            runCatching { adapter.cancelDiscovery() }
            runCatching { app.unregisterReceiver(receiver) }
        }
        return synchronized(found) { found.values.filter(::classicCandidateCanHostApp) }
    }
}
