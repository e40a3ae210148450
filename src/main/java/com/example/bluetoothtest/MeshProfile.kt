/*
 * Holds one named video preset: resolution, frame rate and bitrate, plus a display summary.
 */
package com.example.bluetoothtest

data class MeshProfile(
    val name: String,
    val summary: String,
    val resolution: VideoResolution,
    val fps: Int,
    val bitrateKbps: Int,
)
