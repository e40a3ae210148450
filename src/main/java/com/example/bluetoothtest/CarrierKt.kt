@file:JvmName("CarrierKt")

package com.example.bluetoothtest

/**
 * An exhaustive when: a new WifiBearer constant will not compile until it is mapped here.
 */
fun WifiBearer.carrierKind(): CarrierKind = when (this) {
    WifiBearer.AWARE -> CarrierKind.WIFI_AWARE
    WifiBearer.DIRECT -> CarrierKind.WIFI_DIRECT
}

/**
 * Which target capacity probing uses: a Wi-Fi carrier probes its own link; Bluetooth
 * is probed only when writes are paced; otherwise nothing is probed.
 */
fun probeTarget(kind: CarrierKind, pacedWrites: Boolean): ProbeTarget = when {
    // The Wi-Fi check comes first, so pacedWrites only matters for Bluetooth.
    kind.isWifi -> ProbeTarget.CARRIER
    pacedWrites -> ProbeTarget.BLUETOOTH
    else -> ProbeTarget.NONE
}
