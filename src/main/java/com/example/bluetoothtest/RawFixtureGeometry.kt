package com.example.bluetoothtest

/**
 * Geometry contract of the raw I420 benchmark source.
 *
 * The fixture is bare I420 with no headers, so the encoder geometry has to be
 * declared explicitly and must hold the actual file to account. Every check
 * refuses instead of adjusting: no crop, no resize, no aspect reinterpretation.
 */
object RawFixtureGeometry {

    /** I420 frame size, the only accepted raw format. */
    fun frameBytes(width: Int, height: Int): Long? {
        // Odd sizes are refused because I420 chroma planes are half width and half height.
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) return null
        // Luma plus two quarter-size chroma planes, computed in Long, e.g. 1920x1080 gives
        // 3,110,400 bytes.
        return width.toLong() * height * 3 / 2
    }

    /**
     * The geometry used for preflight: the raw dimensions win, the requested
     * resolution is only the fallback. Null when neither source can answer.
     */
    fun declared(
        rawWidth: Int,
        rawHeight: Int,
        requestedWidth: Int,
        requestedHeight: Int
    ): Pair<Int, Int>? = when {
        // Both raw dimensions must be positive; otherwise the requested pair is used whole, never
        // mixing the two sources.
        rawWidth > 0 && rawHeight > 0 -> rawWidth to rawHeight
        requestedWidth > 0 && requestedHeight > 0 -> requestedWidth to requestedHeight
        else -> null
    }

    /** True while a picker may still replace the settings; never in raw mode. */
    fun pickersMayChangeSettings(rawInputActive: Boolean): Boolean = !rawInputActive

    /**
     * In raw mode the device mode list does not gate the start. Outside raw
     * mode the selected mode must match the requested resolution and fps.
     */
    fun startGateModeOk(rawInputActive: Boolean, selectedMode: DeviceVideoMode?, settings: VideoSettings): Boolean =
        rawInputActive || (selectedMode != null && selectedMode.resolution == settings.resolution &&
            selectedMode.fpsOptions.contains(settings.fps))

    /**
     * Checks run geometry, then file size, then encoder match, returning the first failure.
     */
    fun check(
        fileBytes: Long,
        declaredWidth: Int,
        declaredHeight: Int,
        encoderWidth: Int,
        encoderHeight: Int
    ): RawFixtureCheck {
        val frameBytes = frameBytes(declaredWidth, declaredHeight)
            ?: return RawFixtureCheck(false, 0, "declared ${declaredWidth}x$declaredHeight is not an even I420 geometry")
        // The size floor rejects an empty file, which would otherwise pass the modulo test with
        // zero frames.
        if (fileBytes < frameBytes || fileBytes % frameBytes != 0L) {
            return RawFixtureCheck(false, 0,
                "file is $fileBytes bytes, not a whole number of ${declaredWidth}x${declaredHeight} I420 frames (${frameBytes} bytes each)")
        }
        val frames = fileBytes / frameBytes
        // Frames are counted before this comparison, so a size-mismatch refusal still reports how
        // many frames the file holds.
        if (declaredWidth != encoderWidth || declaredHeight != encoderHeight) {
            return RawFixtureCheck(false, frames,
                "fixture is ${declaredWidth}x$declaredHeight but the encoder runs at ${encoderWidth}x$encoderHeight; no reinterpretation or rescaling")
        }
        return RawFixtureCheck(true, frames, "exact")
    }

    /** The single BENCHMARK line recording the rejection or acceptance. */
    fun line(
        fileName: String,
        fileBytes: Long,
        declared: Pair<Int, Int>?,
        encoderWidth: Int,
        encoderHeight: Int,
        check: RawFixtureCheck
    ): String =
        "BENCHMARK raw_source: status=${if (check.ok) "OK" else "REFUSED"}" +
            " | file=$fileName | fileBytes=$fileBytes" +
            " | declared=${declared?.let { "${it.first}x${it.second}" } ?: "none"}" +
            " | encoder=${encoderWidth}x$encoderHeight | frames=${check.frames} | reason=${check.reason}"
}
