/*
 * Holds a parsed clip's codec id, dimensions, integer FPS and ordered frames.
 */
package com.example.bluetoothtest

internal data class IvfReplayStream(
    val codecId: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
    val frames: List<IvfReplayFrame>,
)
