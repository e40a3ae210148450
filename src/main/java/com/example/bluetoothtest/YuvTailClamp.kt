package com.example.bluetoothtest

import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Plane copy that tolerates a source buffer a few bytes short of the end the
 * stride/pixel-stride addressing asks for: reads past the buffer's limit
 * repeat the last readable byte.
 */
object YuvTailClamp {
    /** The largest shortfall the clamped copy accepts: two pixel strides. */
    fun maxShortfall(sourcePixelStride: Int): Int =
        2 * sourcePixelStride.coerceAtLeast(1)

    /**
     * How many bytes the buffer's limit is short of the end [region] needs, per
     * [YuvPlaneCopy.planeEnd]. Zero or negative means no shortfall.
     *
     * Returns null when `planeEnd` reports broken addressing (a negative end).
     */
    fun shortfall(
        sourceLimit: Int,
        sourceOffset: Int,
        sourceRowStride: Int,
        sourcePixelStride: Int,
        region: PlaneRegion,
    ): Long? {
        // The same region the copy loop walks is measured here, so the shortfall is against the
        // last byte the addressing would read.
        val end = YuvPlaneCopy.planeEnd(
            sourceOffset, sourceRowStride, sourcePixelStride,
            region.left, region.top, region.width, region.height,
        )
        if (end < 0L) return null
        // Example: limit 1000 and end 1002 give a shortfall of 2.
        return end - sourceLimit
    }

    /**
     * Scales [region] of [source] into the target plane, clamping reads past
     * the source limit to the last readable byte.
     *
     * Returns false without copying when:
     *  - the source addressing is broken,
     *  - the shortfall is not within 1..[maxShortfall],
     *  - the target geometry is broken, exceeds the target's limit, or the
     *    target is read-only,
     *  - the source has no readable byte at or after [sourceOffset].
     */
    fun copyPlaneClamped(
        source: ByteBuffer,
        sourceOffset: Int,
        sourceRowStride: Int,
        sourcePixelStride: Int,
        region: PlaneRegion,
        target: ByteBuffer,
        targetOffset: Int,
        targetRowStride: Int,
        targetPixelStride: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Boolean {
        val missing = shortfall(
            source.limit(), sourceOffset, sourceRowStride, sourcePixelStride, region,
        ) ?: return false
        // A buffer that is long enough gives zero or less and is declined here; with pixel stride
        // 2, shortfalls of 1 to 4 bytes are accepted.
        if (missing !in 1..maxShortfall(sourcePixelStride)) return false

        val targetEnd = YuvPlaneCopy.planeEnd(
            targetOffset, targetRowStride, targetPixelStride, 0, 0, targetWidth, targetHeight,
        )
        // Rejecting the target before any write keeps a put from failing partway and leaving half
        // a plane.
        if (targetEnd < 0 || targetEnd > target.limit() || target.isReadOnly) return false

        val lastReadable = source.limit() - 1
        if (lastReadable < sourceOffset) return false // source itself has no readable byte

        for (y in 0 until targetHeight) {
            // Nearest-neighbour rows, computed in Long so y times height cannot overflow Int;
            // height 480 into 240 reads every second row.
            val ny = region.top + (y.toLong() * region.height / targetHeight).toInt()
            val rowStart = sourceOffset + ny * sourceRowStride
            val targetRow = targetOffset + y * targetRowStride
            for (x in 0 until targetWidth) {
                val nx = region.left + (x.toLong() * region.width / targetWidth).toInt()
                // Reads past the limit repeat the last readable byte.
                val sourceIndex = min(rowStart + nx * sourcePixelStride, lastReadable)
                // Absolute get and put leave both buffers' positions unchanged.
                target.put(targetRow + x * targetPixelStride, source.get(sourceIndex))
            }
        }
        return true
    }
}
