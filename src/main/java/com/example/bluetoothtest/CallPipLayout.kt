package com.example.bluetoothtest

import kotlin.math.roundToInt

/**
 * Where the live-call page's small remote pane rests: one of the four corners of a
 * placement rectangle ([CallPipArea]).
 *
 * Pure geometry over pixel rectangles; every function here is a pure function of its
 * arguments.
 */
object CallPipLayout {
    /** Short-side fraction the pane is sized to. */
    const val WIDTH_FRACTION = 0.28f

    /** Absolute width bounds in dp. */
    const val MIN_WIDTH_DP = 88f
    const val MAX_WIDTH_DP = 132f

    /** Height-to-width ratio of the pane (4:3). */
    const val HEIGHT_RATIO = 1.33333333f

    /** The pane's center projects this many seconds forward along a fling's release
     *  velocity when snapping — the flung pane lands where its motion was taking it. */
    const val FLING_PROJECTION_S = 0.15f

    /**
     * The PiP pane size in PIXELS for a viewport whose short side is [shortSidePx]:
     * 28% of the short side, clamped between [MIN_WIDTH_DP] and [MAX_WIDTH_DP] so the
     * pane keeps a fixed physical size across densities, capped to the short side.
     * Returns `(width, height)` at 4:3. [density] is the dp-to-px factor.
     */
    fun sizePx(shortSidePx: Int, density: Float): Pair<Int, Int> {
        // For example, a 1080 px short side at density 2.75 gives 302.4, which is within 242–363
        // and rounds to 302. The short-side cap, kept at least 1 px, wins on tiny viewports.
        val w = (shortSidePx * WIDTH_FRACTION)
            .coerceIn(MIN_WIDTH_DP * density, MAX_WIDTH_DP * density)
            .coerceAtMost(shortSidePx.toFloat().coerceAtLeast(1f))
            .roundToInt()
        // Height is derived from the rounded width: 302 gives 403.
        return w to (w * HEIGHT_RATIO).roundToInt()
    }

    /**
     * The `(x, y)` top-left that pins a [width] x [height] pane flush to [corner] of the
     * [area] rectangle; a pane larger than the area stays at its left/top edge.
     */
    fun cornerPosition(
        corner: CallPipCorner,
        width: Int,
        height: Int,
        area: CallPipArea,
    ): Pair<Float, Float> {
        // Keeping maxX at or above left stops coerceIn from getting an empty range, which would
        // throw.
        val maxX = (area.right - width).coerceAtLeast(area.left)
        val maxY = (area.bottom - height).coerceAtLeast(area.top)
        val x = when (corner) {
            CallPipCorner.TOP_LEFT, CallPipCorner.BOTTOM_LEFT -> area.left
            else -> maxX
        }
        val y = when (corner) {
            CallPipCorner.TOP_LEFT, CallPipCorner.TOP_RIGHT -> area.top
            else -> maxY
        }
        return x to y
    }

    /** [x]/[y] clamped into `[left, right - width]` / `[top, bottom - height]` — the drag
     *  keeps the pane's top-left inside the placement rectangle. */
    fun clampPosition(
        x: Float,
        y: Float,
        width: Int,
        height: Int,
        area: CallPipArea,
    ): Pair<Float, Float> {
        val maxX = (area.right - width).coerceAtLeast(area.left)
        val maxY = (area.bottom - height).coerceAtLeast(area.top)
        return x.coerceIn(area.left, maxX) to y.coerceIn(area.top, maxY)
    }

    /**
     * The corner to snap a dropped pane to, from its top-left after a drag or fling and
     * its [width] x [height]: the center, projected [FLING_PROJECTION_S] seconds along
     * the release velocity (0 when not flung), picks the quadrant of [area].
     */
    fun snapCorner(
        x: Float,
        y: Float,
        width: Int,
        height: Int,
        area: CallPipArea,
        velocityX: Float = 0f,
        velocityY: Float = 0f,
    ): CallPipCorner {
        // For example, a release velocity of 2000 px/s moves the projected center 300 px.
        val cx = x + width / 2f + velocityX * FLING_PROJECTION_S
        val cy = y + height / 2f + velocityY * FLING_PROJECTION_S
        // Strict comparison, so a center exactly on the midline snaps to the right or bottom side.
        val left = cx < area.centerX
        val top = cy < area.centerY
        return when {
            top && left -> CallPipCorner.TOP_LEFT
            top -> CallPipCorner.TOP_RIGHT
            left -> CallPipCorner.BOTTOM_LEFT
            else -> CallPipCorner.BOTTOM_RIGHT
        }
    }
}
