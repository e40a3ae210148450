package com.example.bluetoothtest

import java.nio.ByteBuffer

/** Cheap statistics over one strided image plane, read by absolute index. */
object PlaneSampler {
    /** Grid cells per side; a plane is sampled at most GRID x GRID times. */
    private const val GRID = 32

    /**
     * Mean sample value of the [width] x [height] plane that starts at [offset] of [buffer],
     * from a grid of samples; 0.0 for an empty plane.
     */
    fun mean(buffer: ByteBuffer, offset: Int, rowStride: Int, pixelStride: Int, width: Int, height: Int): Double {
        if (width <= 0 || height <= 0) return 0.0
        // Cell centres, so a uniform plane reads its value whatever the grid.
        val stepX = maxOf(1, width / GRID)
        val stepY = maxOf(1, height / GRID)
        var sum = 0L
        var count = 0
        var y = stepY / 2
        while (y < height) {
            var x = stepX / 2
            while (x < width) {
                sum += buffer.get(offset + y * rowStride + x * pixelStride).toInt() and 0xFF
                count++
                x += stepX
            }
            y += stepY
        }
        return sum.toDouble() / count
    }
}
