package com.example.bluetoothtest

/** Per-run settings for the GATT benchmark. */
data class GattBenchmarkConfig(
    /** Data packets per fence, 1..[MAX_DATA_PACKETS_PER_FENCE]. */
    val dataPacketsPerFence: Int = 2048,
    val connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
    /** Advertise tag for the run; null when not set. */
    val advertiseTag: Int? = null,
    /** Label of the run. */
    val label: String = "",
    /** Rate in kbps; 0 when not set. */
    val rateKbps: Int = 0,
) {
    init {
        // Zero, negative or above-2048 values throw IllegalArgumentException at construction; the
        // default sits at the maximum.
        require(dataPacketsPerFence in 1..MAX_DATA_PACKETS_PER_FENCE)
    }

    companion object {
        const val MAX_DATA_PACKETS_PER_FENCE = 2048
    }
}
