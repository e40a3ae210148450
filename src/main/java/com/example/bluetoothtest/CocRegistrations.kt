/*
 * Keeps one process-wide count of LE CoC listener registrations and clears it whenever the
 * Bluetooth adapter finishes turning on or off. note() adds one registration to the shared ledger,
 * reports the new total to CocBudget and logs it with the current CocAutoGatt settings. install()
 * must run before any reset can happen: it registers the one adapter-state receiver, which resets
 * the ledger, session, budget and listeners together.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

/** Process-wide LE CoC registration counting. */
object CocRegistrations {
    val ledger = CocRegistrationLedger()

    val session = CocAutoGattSession(ledger)

    /**
     * Returns the ledger total, which includes any carried registrations; with two carried, the
     * first note returns 3.
     */
    fun note(kind: String, owner: String): Int {
        val count = ledger.record()
        CocBudget.onCount(count)
        val cfg = CocAutoGatt.current
        Log.i(
            "BluetoothVideo",
            "LE CoC registration: kind=$kind | owner=$owner | count=$count | " +
                "threshold=${cfg.threshold} | thresholdActive=${cfg.thresholdActive} | " +
                "coc_auto_gatt=${cfg.enabled}",
        )
        return count
    }

    /** Adapter power changes reset the whole registration count. */
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        // The synchronized flag lets only the first call register a receiver.
        if (installed) return
        installed = true
        CocBudget.install(context, ledger)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Turning-on and turning-off states are ignored, so a full off-to-on cycle resets
                // twice.
                if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_ON) {
                    return
                }
                // Read before reset so the log shows the total being discarded.
                val previous = ledger.count
                ledger.reset()
                session.reset()
                CocBudget.clear(if (state == BluetoothAdapter.STATE_ON) "adapter_on" else "adapter_off")
                CocListeners.resetAll(if (state == BluetoothAdapter.STATE_ON) "adapter_on" else "adapter_off")
                Log.i(
                    "BluetoothVideo",
                    "LE CoC registration count reset: adapter=${if (state == BluetoothAdapter.STATE_ON) "on" else "off"} | previousCount=$previous",
                )
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= 33) {
            context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(receiver, filter)
        }
    }
}
