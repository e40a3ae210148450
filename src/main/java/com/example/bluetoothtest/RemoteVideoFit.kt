package com.example.bluetoothtest

import kotlin.math.max

/**
 * Decides how the remote video should be fitted into its view by comparing the frame's
 * after-rotation shape against the view's shape. In automatic mode:
 * - a strong mismatch (≥ [STRONG_MISMATCH]×) → fit the whole frame with bars;
 * - a clearly landscape frame in a clearly portrait view, or the reverse → also fit;
 * - otherwise → fill.
 *
 * Pure functions.
 */
object RemoteVideoFit {

    /** An aspect ratio at or above this counts as landscape; at or below its inverse, as portrait. */
    const val NEAR_SQUARE = 1.15

    /** One shape at least this many times wider (as a ratio) than the other fits instead of filling. */
    const val STRONG_MISMATCH = 1.8

    /**
     * The frame's after-rotation shape: [encodedWidth]×[encodedHeight] turned by
     * [rotationDegrees] (90/270 swaps the axes). Throws if either encoded size is not positive.
     */
    fun displayAspect(encodedWidth: Int, encodedHeight: Int, rotationDegrees: Int): Double {
        // This check guards the division by h below; rotation never throws.
        require(encodedWidth > 0 && encodedHeight > 0)
        // Normalizing into 0..359 lets negative angles work: -90 becomes 270 and swaps the axes.
        val swapped = ((rotationDegrees % 360) + 360) % 360 == 90 ||
            ((rotationDegrees % 360) + 360) % 360 == 270
        val w = if (swapped) encodedHeight else encodedWidth
        val h = if (swapped) encodedWidth else encodedHeight
        return w.toDouble() / h
    }

    /**
     * Picks [VideoScaleMode.FIT] or [VideoScaleMode.FILL] for a frame shape vs a view shape, or
     * FILL if either view size is unknown (0, not yet laid out) or the aspect is not positive.
     */
    fun automaticMode(videoAspect: Double, viewWidth: Int, viewHeight: Int): VideoScaleMode {
        // The zero-size check also keeps the division below from dividing by zero.
        if (viewWidth <= 0 || viewHeight <= 0 || videoAspect <= 0.0) return VideoScaleMode.FILL
        val viewAspect = viewWidth.toDouble() / viewHeight
        // The ratio is taken both ways, so order doesn't matter. Example: a 16:9 frame (1.78) in a
        // 9:16 view (0.5625) gives 3.16, at least 1.8, so FIT.
        if (max(videoAspect / viewAspect, viewAspect / videoAspect) >= STRONG_MISMATCH) return VideoScaleMode.FIT
        // Landscape frame in a portrait view, or portrait frame in a landscape view.
        val oppositeShapes = (videoAspect >= NEAR_SQUARE && viewAspect <= 1 / NEAR_SQUARE) ||
            (videoAspect <= 1 / NEAR_SQUARE && viewAspect >= NEAR_SQUARE)
        // Example: a 4:3 frame (1.33) in a 3:4 view (0.75) gives 1.78, just under 1.8, but the
        // shapes are opposite, so FIT.
        return if (oppositeShapes) VideoScaleMode.FIT else VideoScaleMode.FILL
    }

    /**
     * The scale mode to use: [chosenMode] when fitting is disabled; otherwise the user's explicit
     * [override] if any; FIT once [chosenMode] is FIT; else derived from the frame and view shapes.
     */
    fun mode(
        enabled: Boolean,
        chosenMode: VideoScaleMode,
        override: VideoScaleMode?,
        encodedWidth: Int,
        encodedHeight: Int,
        rotationDegrees: Int,
        viewWidth: Int,
        viewHeight: Int,
    ): VideoScaleMode {
        if (!enabled) return chosenMode
        // The override is checked before stickiness, so a user can turn FIT back into FILL.
        if (override != null) return override
        // Sticky: once fit has been chosen it stays, whatever a later layout pass says about the view.
        if (chosenMode == VideoScaleMode.FIT) return VideoScaleMode.FIT
        return automaticMode(displayAspect(encodedWidth, encodedHeight, rotationDegrees), viewWidth, viewHeight)
    }

    /** The opposite mode: fit ↔ fill. */
    fun toggled(current: VideoScaleMode): VideoScaleMode =
        if (current == VideoScaleMode.FIT) VideoScaleMode.FILL else VideoScaleMode.FIT
}
