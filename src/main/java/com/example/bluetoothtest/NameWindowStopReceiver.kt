package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Stop action of the visible-by-name notification: ends the name window. */
class NameWindowStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != NameWindowNotification.ACTION_STOP) return
        NameWindowRuntime.stop(context.applicationContext, "notification")
    }
}
