package com.example.bluetoothtest

import android.content.Context

/**
 * Startup wiring that opens the peer records and the local stores.
 */
object PeerMemoryStartup {
    fun run(context: Context) {
        // Isolated processes never open stores.
        if (isolatedProcess()) return
        // A live wipe guard or a pending emergency wipe (or an error while
        // checking for one) keeps every store closed.
        if (WipeGuard.active || runCatching { EmergencyWipe.isPending(context) }.getOrDefault(true)) return
        // Tolerant of errors: a store that cannot open must not abort
        // startup.
        runCatching { LinkCapacity.openPeerRecords(context) }
        // Each open is wrapped on its own, so one failing store still lets the later ones open.
        runCatching { LocalReporting.open(context) }
        runCatching { ChatMute.open(context) }
        runCatching { MissedCallNotification.open(context) }
    }

    /**
     * If the isolation check throws, it counts as not isolated, so stores still open.
     */
    fun isolatedProcess(): Boolean = runCatching {
        android.os.Process.isIsolated()
    }.getOrDefault(false)
}
