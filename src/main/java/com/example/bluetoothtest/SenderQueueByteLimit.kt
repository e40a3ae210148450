package com.example.bluetoothtest

/** On a low-RAM device, caps the stream sender queue at [lowRamBytes]. */
internal data class SenderQueueByteLimit(val lowRamBytes: Long) : DevicePolicyEffect {
    /**
     * Integer division rounds down, so 50000000 bytes is shown as 47 MiB.
     */
    override fun describe(): String = "cap the stream sender queue at ${lowRamBytes / 1048576L} MiB when isLowRamDevice()"
}
