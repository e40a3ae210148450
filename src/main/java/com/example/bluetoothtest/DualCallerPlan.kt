package com.example.bluetoothtest

/**
 * What a caller may open, in which order. A plain offer keeps the one transport it always
 * opened; only a verified hint on an L2CAP offer adds GATT as a fallback behind it.
 */
object DualCallerPlan {

    fun plan(
        endpoint: BluetoothTransportOption,
        offer: DiscoveryAnnouncement,
        enabled: Boolean,
    ): List<BluetoothTransportOption> {
        // With the feature off, or for RFCOMM, the plan is the endpoint alone and never falls
        // back.
        if (!enabled ||
            endpoint == BluetoothTransportOption.CLASSIC_RFCOMM
        ) return listOf(endpoint)
        if (endpoint == BluetoothTransportOption.BLE_L2CAP &&
            DualListeningWire.hasHint(offer)
        ) {
            // Order matters because the runner tries entries in sequence: L2CAP first, GATT
            // second. Two entries fit MAX_ATTEMPTS.
            return listOf(BluetoothTransportOption.BLE_L2CAP, BluetoothTransportOption.BLE_GATT)
        }
        return listOf(endpoint)
    }

    /** True when the feature is enabled and a GATT endpoint's offer carries the hint. */
    fun listsHintedOffer(
        endpoint: BluetoothTransportOption,
        offer: DiscoveryAnnouncement,
        enabled: Boolean,
    ): Boolean = enabled &&
        endpoint == BluetoothTransportOption.BLE_GATT &&
        DualListeningWire.hasHint(offer)
}
