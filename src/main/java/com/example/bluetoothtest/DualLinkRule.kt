package com.example.bluetoothtest

/**
 * Which link to accept: a dialer may only use a transport it was offered and that the
 * peer signed.
 */
internal object DualLinkRule {

    internal enum class Result { PASS, NOT_OFFERED, NOT_SIGNED }

    /** [peerTransportMask] holds the capability bits of the transports the peer signed. */
    fun verifyCaller(
        selected: DiscoveryAnnouncement,
        used: BluetoothTransportOption,
        peerTransportMask: Int,
    ): Result = when {
        // The offer check runs first, so a transport that was never offered reports NOT_OFFERED
        // even when the peer signed it.
        used !in DualListeningWire.offeredTransports(selected) -> Result.NOT_OFFERED
        // No shared bit means the peer did not sign this transport.
        (used.capabilityMask and peerTransportMask) == 0 -> Result.NOT_SIGNED
        else -> Result.PASS
    }

    /** Only an open secondary turns a GATT arrival on an L2CAP primary into an acceptance. */
    fun arrivalAllowed(
        primary: BluetoothTransportOption,
        secondaryOpen: Boolean,
        arrived: BluetoothTransportOption,
    ): Boolean = arrived == primary ||
        (
            secondaryOpen && primary == BluetoothTransportOption.BLE_L2CAP &&
                arrived == BluetoothTransportOption.BLE_GATT
            )
}
