package com.example.bluetoothtest

/** Device policy effect capping call video on the given transports. */
data class CallVideoCap(
    val transports: Set<BluetoothTransportOption>,
    val maxResolution: VideoResolution? = null,
    val maxFps: Int? = null,
    /** Total video bitrate ceiling. */
    val maxVideoKbps: Int? = null,
) : DevicePolicyEffect {
    /**
     * Lists only the caps that are set, for example "<=1280x720, <=30 FPS"; with none set the text
     * ends after the colon.
     */
    override fun describe(): String =
        "call video on ${label(transports)}: ${listOfNotNull(
            maxResolution?.let { "<=${it.width}x${it.height}" },
            maxFps?.let { "<=$it FPS" },
            maxVideoKbps?.let { "<=$it kbps (not when the selected rate is preserved)" },
        ).joinToString(", ")}"
}
