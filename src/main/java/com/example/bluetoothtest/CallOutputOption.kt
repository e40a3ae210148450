package com.example.bluetoothtest

/**
 * One row the user can pick for a live call's audio output: the [output] type, a display
 * [name], and a [deviceId] for a specific Bluetooth device.
 */
data class CallOutputOption(
    val output: CallOutput,
    val name: String,
    /** Android device id for a specific Bluetooth device; [NO_DEVICE] for output-type rows. */
    val deviceId: Int = NO_DEVICE,
) {
    companion object {
        /**
         * Default for output-type rows; deviceId takes part in data-class equality, so it keeps
         * type rows and device rows distinct.
         */
        const val NO_DEVICE = -1
    }
}
