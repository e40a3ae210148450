package com.example.bluetoothtest

internal object CallEncoderFit {
    /** How long a recorded overload is remembered: one week. */
    const val MEMORY_MS = 7L * 24 * 60 * 60 * 1000

    const val OVERLOAD_WINDOWS = 3

    /**
     * Returns [requested] unchanged unless its tier is known-overloaded, in which case the WHOLE
     * mode steps down to the largest encoder size the device advertises for the same fps that is
     * strictly smaller and not itself remembered as overloaded.
     */
    fun fitted(
        requested: VideoSettings,
        supportedModes: List<DeviceVideoMode>,
        overloaded: (width: Int, height: Int, fps: Int) -> Boolean,
    ): VideoSettings {
        if (!overloaded(requested.resolution.width, requested.resolution.height, requested.fps)) {
            return requested
        }
        // Pixel counts use Long so the products cannot overflow Int; 1920x1080 gives 2,073,600.
        val requestedPixels = requested.resolution.width.toLong() * requested.resolution.height
        // Example: 1920x1080@30 is overloaded, 1280x720 at 30 fps is also overloaded, and 640x480
        // is not, so the result is 640x480. With no candidate, the overloaded request comes back
        // unchanged.
        val fallback = supportedModes
            .filter { requested.fps in it.fpsOptions }
            .filter { it.resolution.width.toLong() * it.resolution.height < requestedPixels }
            .filterNot { overloaded(it.resolution.width, it.resolution.height, requested.fps) }
            .maxByOrNull { it.resolution.width.toLong() * it.resolution.height }
            ?: return requested
        // Only the resolution changes; fps and all other settings stay as requested.
        return requested.copy(resolution = fallback.resolution)
    }
}
