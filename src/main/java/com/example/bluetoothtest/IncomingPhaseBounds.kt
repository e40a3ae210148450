package com.example.bluetoothtest

/**
 * Incoming phase bounds. Only the BLE transports over Bluetooth have a
 * measured bound; everything else, including relay carries, uses the
 * conservative default.
 */
object IncomingPhaseBounds {
    /** Hop-receipt + verification window for the BLE transports. */
    const val HOP_AUTH_MS = 10_000L

    /** Reader-start-to-first-invite window for direct BLE answers. */
    const val PRE_INVITE_MS = 10_000L

    /** Conservative default where no measured bound exists. */
    const val CONSERVATIVE_MS = 20_000L

    /** Hop bound for the transport, or null when no measured bound exists. */
    fun hopBoundMs(transport: BluetoothTransportOption, carrier: CarrierKind): Long? =
        if (carrier == CarrierKind.BLUETOOTH &&
            (transport == BluetoothTransportOption.BLE_GATT ||
                transport == BluetoothTransportOption.BLE_L2CAP)
        ) HOP_AUTH_MS else null

    /**
     * Always returns a bound, unlike hopBoundMs, and viaRelay overrides carrier and transport. For
     * example, BLE_GATT over Bluetooth gives 10 000 ms, but the same via relay gives 20 000 ms.
     */
    fun preInviteBoundMs(
        transport: BluetoothTransportOption,
        carrier: CarrierKind,
        viaRelay: Boolean,
    ): Long {
        // Relay carries have no measured bound → conservative default.
        if (viaRelay) return CONSERVATIVE_MS
        // Carriers other than Bluetooth also get the conservative default, whatever the transport.
        return when (carrier) {
            CarrierKind.BLUETOOTH -> when (transport) {
                BluetoothTransportOption.BLE_GATT,
                BluetoothTransportOption.BLE_L2CAP,
                -> PRE_INVITE_MS

                // Other transports: no measured bound → conservative default.
                else -> CONSERVATIVE_MS
            }
            else -> CONSERVATIVE_MS
        }
    }
}
