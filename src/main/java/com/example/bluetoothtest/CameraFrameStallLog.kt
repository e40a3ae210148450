package com.example.bluetoothtest

/** Log camera_frame_stall when a configured session delivers no frames. */
internal data object CameraFrameStallLog : DevicePolicyEffect {
    /**
     * Returns text only; nothing here writes a log.
     */
    override fun describe(): String =
        "log BENCHMARK camera_frame_stall when a configured session delivers no frames"
}
