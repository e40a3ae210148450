package com.example.bluetoothtest

import android.util.Log

/**
 * Choose which FPS range to put a session in.
 *
 * The range has to be one the camera advertises. A range covers more than the
 * rate it reaches: (15, 30) spans 15-30 fps.
 */
internal object CameraFpsRanges {
    /**
     * @param legacyLowestLower among ranges at the chosen ceiling, take the lowest
     * floor instead of the highest
     */
    fun select(
        ranges: List<FpsRange>,
        maximumFps: Int,
        legacyLowestLower: Boolean = false,
    ): FpsRange? {
        // Example: maximumFps 30 over (15,30), (30,60) and (24,24) keeps (15,30) and (24,24).
        val capped = ranges.filter { it.upper <= maximumFps }
        // The ceiling there is 30, giving (15,30). With (30,30) also present, (30,30) wins, or
        // (15,30) under legacyLowestLower.
        capped.maxOfOrNull { it.upper }?.let { ceiling ->
            // Among ties at the ceiling take the highest floor, or the lowest one
            // when legacyLowestLower is set.
            return capped.filter { it.upper == ceiling }
                .let { rs -> if (legacyLowestLower) rs.minBy { it.lower } else rs.maxBy { it.lower } }
        }
        // Everything the camera advertises tops out above the maximum: take the
        // lowest ceiling rather than nothing.
        val faster = ranges.minOfOrNull { it.upper } ?: return null
        // Example: maximumFps 24 over (30,30) and (15,60) gives (30,30). legacyLowestLower is not
        // applied here.
        return ranges.filter { it.upper == faster }.maxBy { it.lower }
    }

    /**
     * The frame rate our encoder can actually be asked for: the selected range's
     * ceiling, capped by the rate the slowest positive minimum frame duration
     * allows, or whichever of the two is known; null when neither is.
     */
    /**
     * The rate a positive minimum frame duration allows: 33,333,333 ns gives 30 fps. Durations are
     * whole nanoseconds, so dividing by one less keeps 16,666,667 ns at 60 fps. Durations over a
     * second would give 0, so the result is raised to 1.
     */
    fun maxFpsForFrameDuration(durationNs: Long): Int =
        (1_000_000_000L / (durationNs - 1L).coerceAtLeast(1L)).toInt().coerceAtLeast(1)

    fun effectiveMaxFps(selected: FpsRange?, minFrameDurationsNs: List<Long>): Int? {
        val fromRange = selected?.upper
        // The longest positive duration bounds the rate.
        val fromDurations = minFrameDurationsNs.filter { it > 0 }.maxOrNull()?.let(::maxFpsForFrameDuration)
        // Example: range ceiling 60 and durations allowing 30 give 30.
        return if (fromRange != null && fromDurations != null) minOf(fromRange, fromDurations)
        else fromRange ?: fromDurations
    }
}

/**
 * Reads a camera characteristic, logging and returning null when the read throws
 * (virtual machine errors still propagate).
 */
inline fun <T> safeCameraRead(what: String, read: () -> T): T? = try {
    read()
} catch (error: VirtualMachineError) {
    // Errors such as OutOfMemoryError are rethrown, not turned into null.
    throw error
} catch (error: Throwable) {
    // Logging failures stay inside this block, so the read still returns null. Only the error's
    // class name is logged.
    runCatching {
        Log.w("BluetoothVideo", "Camera characteristic $what unreadable: ${error.javaClass.simpleName}")
    }
    null
}

/** The first of [ids] whose lens faces [facing]; ids whose facing can't be read are skipped. */
fun pickCameraId(ids: Array<String>, facing: Int, facingOf: (String) -> Int?): String? =
    ids.firstOrNull { id -> safeCameraRead("LENS_FACING($id)") { facingOf(id) } == facing }
