package com.example.bluetoothtest

import kotlin.math.abs

/**
 * Spots scene cuts in a [width] x [height] camera feed from a coarse grid of luma samples: a frame
 * is a cut when most of the grid changed at once and its mean change stands well above the
 * recent, motion-only frames. Detail (mean difference between neighbouring samples) tells a cut
 * to a busier picture from one to a plainer picture.
 */
class SceneCutDetector(val width: Int, val height: Int) {
    private val stepX: Int
    private val stepY: Int
    private val columns: Int
    private val rows: Int
    private var previous: IntArray? = null
    private var previousDetail = 0.0
    private val recentDeltas = ArrayDeque<Double>()

    init {
        require(width > 0 && height > 0) { "No picture: ${width}x$height" }
        stepX = maxOf(1, width / GRID)
        stepY = maxOf(1, height / GRID)
        columns = (width - stepX / 2 + stepX - 1) / stepX
        rows = (height - stepY / 2 + stepY - 1) / stepY
    }

    /** Compares [plane] with the previous frame's; the first frame is never a cut. */
    fun analyze(plane: LumaPlane): SceneCutResult {
        val samples = IntArray(columns * rows) { i ->
            plane.luma(stepX / 2 + (i % columns) * stepX, stepY / 2 + (i / columns) * stepY)
        }
        val detail = detailOf(samples)
        val before = previous
        var changed = 0
        var deltaSum = 0L
        if (before != null) {
            for (i in samples.indices) {
                val delta = abs(samples[i] - before[i])
                deltaSum += delta
                if (delta >= CHANGED_LUMA) changed++
            }
        }
        val meanDelta = deltaSum.toDouble() / samples.size
        val changedFraction = changed.toDouble() / samples.size
        val recentMedian = recentDeltas.sorted().let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
        val cut = before != null &&
            changedFraction >= CUT_CHANGED_FRACTION &&
            meanDelta >= maxOf(MIN_CUT_DELTA, recentMedian * CUT_OVER_MEDIAN)
        val result = SceneCutResult(
            cut = cut,
            detailRise = before != null && detail > previousDetail,
            changedFraction = changedFraction,
            meanDelta = meanDelta,
            recentMedianDelta = recentMedian,
            detail = detail,
            previousDetail = previousDetail,
        )
        // A cut is not motion: it stays out of the baseline the next frames are measured against.
        if (before != null && !cut) {
            recentDeltas.addLast(meanDelta)
            if (recentDeltas.size > RECENT_FRAMES) recentDeltas.removeFirst()
        }
        previous = samples
        previousDetail = detail
        return result
    }

    private fun detailOf(samples: IntArray): Double {
        var sum = 0L
        var count = 0
        for (i in samples.indices) {
            if (i % columns == columns - 1) continue
            sum += abs(samples[i + 1] - samples[i])
            count++
        }
        return if (count == 0) 0.0 else sum.toDouble() / count
    }

    private companion object {
        const val GRID = 48
        const val CHANGED_LUMA = 24
        const val CUT_CHANGED_FRACTION = 0.5
        const val MIN_CUT_DELTA = 16.0
        const val CUT_OVER_MEDIAN = 3.0
        const val RECENT_FRAMES = 30
    }
}
