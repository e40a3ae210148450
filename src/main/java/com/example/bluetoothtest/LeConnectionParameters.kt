package com.example.bluetoothtest

/**
 * LE connection parameters as reported for measurement logs, with conversions from the raw units
 * (1.25 ms interval units, 10 ms supervision timeout units).
 */
internal data class LeConnectionParameters(
    val intervalUnits: Int,
    val peripheralLatency: Int,
    val supervisionTimeoutUnits: Int,
    val status: Int,
) {
    val intervalMs: Double
        get() = intervalUnits * 1.25
    val supervisionTimeoutMs: Int
        get() = supervisionTimeoutUnits * 10

    /** Payload throughput bound in kbps when sending the given number of PDUs per connection event. */
    fun payloadKbpsAt(pdusPerEvent: Int, pduPayloadBytes: Int = DLE_PDU_L2CAP_PAYLOAD_BYTES): Int {
        // Throws IllegalArgumentException for zero or negative counts or sizes.
        require(pdusPerEvent > 0 && pduPayloadBytes > 0)
        // Guards the division below against a zero interval.
        if (intervalUnits <= 0) return 0
        // Bits per millisecond equal kbps: 24 units is 30 ms, and 1 × 247 × 8 / 30 truncates to
        // 65.
        return (pdusPerEvent * pduPayloadBytes * 8.0 / intervalMs).toInt()
    }

    internal companion object {
        const val DLE_PDU_L2CAP_PAYLOAD_BYTES: Int = 247
    }
}
