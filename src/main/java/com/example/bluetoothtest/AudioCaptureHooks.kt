package com.example.bluetoothtest

import android.content.Context

/** Host state the capture code cannot learn from audio bytes alone. */
internal class AudioCaptureHooks(
    val context: Context? = null,
    val routeIsLoudspeaker: () -> Boolean = { false },
    val onNotice: (AudioCaptureNotice) -> Unit = {},
)
