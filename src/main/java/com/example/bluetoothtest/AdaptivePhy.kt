package com.example.bluetoothtest

import android.os.Build

/** True when the mean rate is at least half of one event's rate. */
fun relayOnePduBand(meanKbps: Int, oneEventKbps: Int): Boolean =
    oneEventKbps > 0 && meanKbps * 2 >= oneEventKbps

fun stalledTwoMShouldMove(enabled: Boolean, relayGuarded: Boolean, peerHeard: Boolean): Boolean =
    enabled && !relayGuarded && peerHeard

/** Child is starved when the mean rate stays at 125% or less of one event's rate. */
fun relayChildStarved(meanKbps: Int, oneEventKbps: Int): Boolean =
    oneEventKbps > 0 && meanKbps * 4 <= oneEventKbps * 5

/** The Android 13 wait plan while the PHY callback backstop is active; null otherwise or on failure. */
fun defaultBackstopPlan(): PhyWaitPlan? =
    runCatching {
        // A throw here yields null, the same as an inactive backstop.
        PhyLinkPolicy.phyCallbackBackstopActive(Build.VERSION.SDK_INT, DeviceFamilyPolicy.switchedOff)
            .let { if (it) PhyWaitPlan.ANDROID_13 else null }
    }.getOrNull()

/** True when this link's transport, or both transports together, carry two or more send links. */
fun adaptivePhySharedAirtime(
    link: String,
    sendLinks: (BluetoothTransportOption) -> Int = NodeLinkLoad::sendLinks,
): Boolean {
    // Any link name other than "gatt", including empty, counts as L2CAP.
    val self = if (link == "gatt") BluetoothTransportOption.BLE_GATT else BluetoothTransportOption.BLE_L2CAP
    // The sum catches one link on each transport, e.g. 1 L2CAP + 1 GATT = 2, which the
    // per-transport check alone misses.
    return sendLinks(self) >= 2 ||
        sendLinks(BluetoothTransportOption.BLE_L2CAP) + sendLinks(BluetoothTransportOption.BLE_GATT) >= 2
}
