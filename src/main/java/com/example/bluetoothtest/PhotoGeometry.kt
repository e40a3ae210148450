package com.example.bluetoothtest

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Target sizes and decode sample sizes for photos, measured on the upright frame given by the EXIF
 * orientation rather than on the stored dimensions.
 */
object PhotoGeometry {

    const val SENDER_MAX_PIXELS = 150_000_000L

    /** Integer-only dimensions. */
    class Target(val width: Int, val height: Int, val scaled: Boolean)

    /**
     * The frame the photo is actually shown as, fitted to [edge].
     *
     * Photos that already fit are returned unscaled. Otherwise the long edge becomes [edge] and the short
     * edge keeps its proportion; no axis is cropped.
     */
    fun target(width: Int, height: Int, orientation: Int, edge: Int): Target {
        /**
         * Zero or negative sizes throw IllegalArgumentException.
         */
        require(width > 0 && height > 0 && edge > 0)
        val swap = ExifOrientation.swapsAxes(orientation)
        val displayWidth = if (swap) height else width
        val displayHeight = if (swap) width else height
        /**
         * Sizes are swapped for orientations that turn the axes: a stored 4000×3000 photo with
         * edge 320 becomes 240×320.
         */
        if (maxOf(displayWidth, displayHeight) <= edge) return Target(displayWidth, displayHeight, scaled = false)
        val factor = edge.toDouble() / maxOf(displayWidth, displayHeight)
        return Target(
            max(1, (displayWidth * factor).roundToInt()),
            max(1, (displayHeight * factor).roundToInt()),
            scaled = true,
        )
    }

    /**
     * The power-of-two decode divisor that keeps the long edge at or above [edge] — the largest
     * reduction that still leaves the decode resolution no coarser than the display.
     */
    fun sampleSize(width: Int, height: Int, edge: Int): Int {
        var sample = 1
        // Rotation does not change the long edge, so no orientation is needed. For 4000×3000 and
        // edge 320: 2000, 1000 and 500 still reach 320, 250 does not, so the result is 8. The
        // result is 1 when the long edge is under twice the edge.
        while (maxOf(width, height) / (sample * 2) >= edge) sample *= 2
        return sample
    }

    /** Whether the long edge is no longer than [edge]. */
    fun withinBounds(width: Int, height: Int, edge: Int): Boolean =
        maxOf(width, height) <= edge

    /** Decode divisor for showing the photo with a long edge of [displayEdge]. */
    fun displaySampleSize(width: Int, height: Int, displayEdge: Int): Int =
        sampleSize(width, height, displayEdge)

    /** Long edge of thumbnails. */
    private const val THUMBNAIL_EDGE_PX = 320

    fun thumbnailTarget(width: Int, height: Int, orientation: Int): Target =
        target(width, height, orientation, THUMBNAIL_EDGE_PX)
}
