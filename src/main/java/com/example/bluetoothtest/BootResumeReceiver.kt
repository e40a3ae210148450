package com.example.bluetoothtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Brings the receiver role back after a reboot or update. The only started
 * component is the connectedDevice foreground service.
 */
class BootResumeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The enabled switch is read here and again below, so a change between the two reads
        // decides whether the receiver is re-hidden.
        val decision = BootResume.decide(
            intent?.action,
            BootResume.isEnabled(context),
            ServiceFamilyPolicy.bootResumeActive(),
        )
        if (decision == BootResume.Decision.IGNORE) {
            // Re-hide the receiver when the feature is off. Never the reverse.
            if (!BootResume.isEnabled(context)) BootResume.syncComponent(context)
            return
        }
        try {
            ActiveVideoSessionService.start(
                context,
                false,
                AppLanguage.localized(context).getString(R.string.reachable_service_text),
                false,
            )
            // The hook runs only after a start that did not throw, and its own exceptions are
            // caught below.
            BootResume.afterStart?.invoke(context)
        } catch (error: RuntimeException) {
            // Must not crash the broadcast delivery.
            try {
                // The log call is guarded too, so this catch block cannot throw.
                Log.w("BluetoothVideo", "BENCHMARK boot_resume: failed ${error.javaClass.simpleName}")
            } catch (_: RuntimeException) {
            }
        }
    }
}
