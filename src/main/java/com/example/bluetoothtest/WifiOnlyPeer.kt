package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter

/**
 * Entry for a peer seen only on Wi-Fi. The BLE list is keyed by
 * `BluetoothDevice`, so a synthetic device with a placeholder address
 * stands in and the sighting carries all Wi-Fi work.
 */
object WifiOnlyPeer {
    /**
     * Every Wi-Fi-only entry shares this address, so the device cannot tell them apart; only the
     * sighting can.
     */
    const val PLACEHOLDER_ADDRESS = "02:00:00:00:00:01"

    /** Wi-Fi-only list label, prefixed with the bearer. */
    fun label(sighting: WifiSighting): String =
        "Wi-Fi [${sighting.key.take(8)}]"

    /**
     * The label, announcement and sighting all come from Wi-Fi.
     */
    fun of(adapter: BluetoothAdapter, sighting: WifiSighting): BleL2capPeer =
        BleL2capPeer(
            device = adapter.getRemoteDevice(PLACEHOLDER_ADDRESS),
            label = label(sighting),
            announcement = sighting.announcement,
            wifi = sighting,
            wifiOnly = true
        )

    /** The BLE entry with `sighting` attached; the result is never Wi-Fi-only. */
    fun merged(ble: BleL2capPeer, sighting: WifiSighting?): BleL2capPeer =
        if (ble.wifi === sighting) ble else ble.copy(wifi = sighting, wifiOnly = false)
}
