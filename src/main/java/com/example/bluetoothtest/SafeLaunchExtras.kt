package com.example.bluetoothtest

import android.content.Intent
import android.os.Bundle

object SafeLaunchExtras {
    /** Whether running [probe] throws a RuntimeException. */
    fun unreadable(probe: () -> Unit): Boolean =
        try {
            // Only RuntimeException counts as unreadable; other throwables propagate.
            probe()
            false
        } catch (_: RuntimeException) {
            true
        }

    /**
     * Returns a copy of [intent] without extras when its extras cannot be read,
     * otherwise [intent] itself.
     */
    fun sanitize(intent: Intent): Intent {
        // Reading the key set forces the extras to unparcel, so malformed content throws here.
        val result = if (unreadable { intent.extras?.keySet() }) {
            Intent(intent).replaceExtras(null as Bundle?)
        } else {
            intent
        }
        return result
    }
}
