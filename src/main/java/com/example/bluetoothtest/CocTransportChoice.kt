/*
 * Keeps the transport the L2CAP connection asked for beside the one it uses, with the fallback
 * reason and registration counts, and builds a user notice and a log line from them.
 */
package com.example.bluetoothtest

/**
 * An L2CAP transport choice together with the evidence which produced it.
 */
data class CocTransportChoice(
    val requested: BluetoothTransportOption,
    val effective: BluetoothTransportOption,
    val reason: CocFallbackReason,
    val registrations: Int,
    val threshold: Int,
    val autoGattEnabled: Boolean,
    val thresholdActive: Boolean = true,
) {
    /**
     * True only when the effective transport differs from the requested one; notice and logLine
     * both read it.
     */
    val automatic: Boolean get() = effective != requested

    /** Null unless the effective transport differs from the requested one. */
    val notice: String?
        get() = when {
            !automatic -> null
            // For example, registrations 8 and threshold 8 give "has used 8 of 8 L2CAP
            // connections".
            reason == CocFallbackReason.THRESHOLD ->
                "Using BLE GATT: this phone's Bluetooth has used $registrations of $threshold L2CAP connections. " +
                    "Turning Bluetooth off and on restores L2CAP"
            reason == CocFallbackReason.PEER_GATT ->
                "Using BLE GATT: the other phone uses GATT"
            reason == CocFallbackReason.CREDIT_STALL ->
                "Using BLE GATT: the L2CAP link carried no data"
            else ->
                "Using BLE GATT: L2CAP unavailable. Turning Bluetooth off and on may restore it"
        }

    /**
     * Prints every field, including thresholdActive, which notice never reads.
     */
    fun logLine(): String =
        "requested=${requested.name} | effective=${effective.name} | automatic=$automatic | " +
            "reason=${reason.label} | cocRegistrations=$registrations | threshold=$threshold | " +
            "coc_auto_gatt=$autoGattEnabled | thresholdActive=$thresholdActive"
}
