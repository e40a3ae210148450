package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/**
 * A peer found over BLE L2CAP: the device, its label and its discovery
 * announcement, plus optional advertised name, relay route, twin form and
 * Wi-Fi sighting.
 */
data class BleL2capPeer(
    val device: BluetoothDevice,
    val label: String,
    val announcement: DiscoveryAnnouncement,
    val advertisedName: String? = null,
    val relayRoute: RelayRoute? = null,
    val twinForm: AdvertTwinForm? = null,
    val wifi: WifiSighting? = null,
    /** True when the peer was seen only over Wi-Fi. */
    val wifiOnly: Boolean = false
)
