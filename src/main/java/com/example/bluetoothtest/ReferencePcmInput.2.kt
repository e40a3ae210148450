package com.example.bluetoothtest

/** Verifies that native Raw needs no software conversion. */
fun requireNativeRawVideoMode(requested: VideoSettings, effective: VideoSettings) {
    // Width, height and fps must match exactly. Any difference throws IllegalArgumentException
    // instead of scaling or resampling.
    require(
        requested.resolution.width == effective.resolution.width &&
            requested.resolution.height == effective.resolution.height &&
            requested.fps == effective.fps
    ) {
        "Native raw video ${requested.resolution.width}x${requested.resolution.height}@${requested.fps} differs from negotiated " +
            "${effective.resolution.width}x${effective.resolution.height}@${effective.fps}; no conversion"
    }
}
