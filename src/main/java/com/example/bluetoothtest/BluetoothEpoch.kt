package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

/** The process-wide adapter-state relay; [core] holds the epoch, the edges and the crash-loop signal. */
object BluetoothEpoch {
    val core: BluetoothEpochCore = BluetoothEpochCore(
        timer = HandlerScanTimer(),
        log = { runCatching { Log.i("BluetoothVideo", it) } },
    )

    /** Seeds [core] with the adapter's state and feeds it every adapter state change; once per process. */
    fun attach(context: Context) {
        val app = context.applicationContext
        runCatching { app.getSystemService(BluetoothManager::class.java)?.adapter?.state }.getOrNull()?.let(core::seed)
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // An intent without the extra matches no state and changes nothing.
                    intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)?.let(core::onState)
                }
            },
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
        )
    }
}
