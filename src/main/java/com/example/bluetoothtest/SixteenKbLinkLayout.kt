package com.example.bluetoothtest

/** libbluetooth_video_native.so is linked with 16 KB ELF segment alignment. */
data object SixteenKbLinkLayout : DevicePolicyEffect {
    /**
     * This only reports a link setting fixed at build time; nothing on the device is checked.
     */
    override fun describe(): String =
        "libbluetooth_video_native.so linked with -z max-page-size=16384 and " +
            "-z common-page-size=16384 (build time)"
}
