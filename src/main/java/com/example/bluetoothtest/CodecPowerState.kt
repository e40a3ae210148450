package com.example.bluetoothtest

/** Battery/thermal observation feeding the codec policy's `power` input. */
enum class CodecPowerState(val label: String) {
    /**
     * NORMAL is the only state for which reorder keeps the policy's order.
     */
    NORMAL("normal"),
    SAVER("saver"),
    WARM("warm"),
}
