/*
 * Holds the raw benchmark link settings and validates them at construction, so an existing
 * instance always has its payload, window, buffers and channel count within the companion limits;
 * a violation throws IllegalArgumentException from require.
 */
package com.example.bluetoothtest

data class RawBenchmarkConfig(
    val payloadBytes: Int = 16 * 1024,
    val windowPackets: Int = 4,
    val readBufferBytes: Int = 64 * 1024,
    val writeBufferBytes: Int = 0,
    val connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
    val cocChannels: Int = 1,
    val acknowledgeWindows: Boolean = true,
    /** Prime the GATT MTU before an L2CAP CoC connection. */
    val primeGattMtuForCoc: Boolean = false,
    /** When CoC is enabled, keep the control GATT open as well. */
    val keepControlGattForCoc: Boolean = true
) {
    init {
        // A zero payload passes; the upper bound is 256 KiB.
        require(payloadBytes in 0..MAX_PAYLOAD_BYTES)
        require(windowPackets in 1..MAX_WINDOW_PACKETS)
        require(readBufferBytes in MIN_BUFFER_BYTES..MAX_BUFFER_BYTES)
        // Unlike the read buffer, the write buffer may also be exactly 0, besides the 1 KiB to 1
        // MiB range.
        require(writeBufferBytes == 0 || writeBufferBytes in MIN_BUFFER_BYTES..MAX_BUFFER_BYTES)
        require(cocChannels in 1..MAX_COC_CHANNELS)
    }

    companion object {
        const val MAX_PAYLOAD_BYTES = 256 * 1024
        const val MAX_WINDOW_PACKETS = 64
        const val MIN_BUFFER_BYTES = 1024
        const val MAX_BUFFER_BYTES = 1024 * 1024
        const val MAX_COC_CHANNELS = 4
    }
}
