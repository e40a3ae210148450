package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.io.Closeable

/**
 * Logs every pairing request the system raises while a Classic connect runs, so a connect that
 * silently waits on a pairing dialog shows up in the log. It only watches; it never answers.
 */
object ClassicPairingWatch {

    /** Starts watching for the connect of [label]; close the result when the connect ends. */
    fun start(context: Context, label: String): Closeable {
        val app = context.applicationContext ?: context
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != BluetoothDevice.ACTION_PAIRING_REQUEST) return
                @Suppress("DEPRECATION")
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                val variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1)
                Log.i(
                    "BluetoothVideo",
                    "classic_pairing_request: role=$label | peer=...${device?.address?.takeLast(5) ?: "?"} | variant=$variant",
                )
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST)
        val registered = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(receiver, filter)
            }
        }.isSuccess
        return Closeable { if (registered) runCatching { app.unregisterReceiver(receiver) } }
    }
}
