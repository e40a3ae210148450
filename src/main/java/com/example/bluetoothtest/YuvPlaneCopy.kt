package com.example.bluetoothtest

import java.nio.ByteBuffer

/** Pure geometry and walker for pixel-exact YUV plane copies. */
object YuvPlaneCopy {
    /** Chroma plane dimension for a luma dimension: `ceil(n / 2)`. */
    fun chromaSize(lumaSamples: Int): Int = (lumaSamples + 1) / 2

    /** Bytes of a packed I420 frame for `width × height`: the full-size Y plane plus two
     * ceil/ceil chroma planes. */
    fun i420Bytes(width: Int, height: Int): Int =
        width * height + 2 * chromaSize(width) * chromaSize(height)

    /** The visible rectangle of a frame from its producer crop rect (`left,top,right,bottom`),
     * clamped to the image with left/top rounded down to even. Full frame when the crop is absent,
     * malformed, or narrower than 2 px in either dimension. */
    fun visibleRegion(imageWidth: Int, imageHeight: Int, crop: IntArray?): PlaneRegion {
        val full = PlaneRegion(0, 0, imageWidth, imageHeight)
        return crop?.takeIf { it.size == 4 }?.let {
            // Clamped first, then rounded down to even to stay on 2x2 chroma blocks; e.g. left 5
            // becomes 4, widening the region by 1.
            val left = it[0].coerceIn(0, imageWidth) and 1.inv()
            val top = it[1].coerceIn(0, imageHeight) and 1.inv()
            val right = it[2].coerceIn(0, imageWidth)
            val bottom = it[3].coerceIn(0, imageHeight)
            // Checked after rounding; a clamp that inverts the rect (right below left) also falls
            // back to full.
            if (right - left < 2 || bottom - top < 2) full
            else PlaneRegion(left, top, right - left, bottom - top)
        } ?: full
    }

    /** The [visible] rectangle projected into plane [planeIndex]: Y maps it as-is, U/V map a
     * halved region (4:2:0). */
    fun planeRegion(visible: PlaneRegion, planeIndex: Int): PlaneRegion =
        if (planeIndex == 0) visible
        else PlaneRegion(
            visible.left / 2, visible.top / 2,
            chromaSize(visible.width), chromaSize(visible.height),
        )

    /** The centered sub-region of a source area that has the target's aspect ratio: keeps one
     * axis whole and crops the other symmetrically. */
    fun centerCrop(sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int): PlaneRegion =
        if (sourceWidth.toLong() * targetHeight > targetWidth.toLong() * sourceHeight) {
            // Source wider than the target ratio: keep full height, crop width; e.g. 1920x1080 to
            // 1:1 gives width 1080, left 420.
            val width = (sourceHeight.toLong() * targetWidth / targetHeight).toInt()
            PlaneRegion((sourceWidth - width) / 2, 0, width, sourceHeight)
        } else {
            // Otherwise keep full width; e.g. 1080x1920 to 16:9 gives height 607 (truncated), top
            // 656.
            val height = (sourceWidth.toLong() * targetHeight / targetWidth).toInt()
            PlaneRegion(0, (sourceHeight - height) / 2, sourceWidth, height)
        }

    /** [centerCrop] confined to [area]'s bounds. */
    fun centerCropWithin(area: PlaneRegion, targetWidth: Int, targetHeight: Int): PlaneRegion {
        val crop = centerCrop(area.width, area.height, targetWidth, targetHeight)
        // The crop is relative to area, so shift it by area's origin; width and height carry over.
        return crop.copy(left = area.left + crop.left, top = area.top + crop.top)
    }

    /** Exclusive end offset of the samples a plane layout addresses, or -1 when the layout is
     * unusable (negative bound, non-positive stride or size, or a row span that exceeds the
     * stride on a multi-row region). */
    fun planeEnd(
        offset: Int,
        rowStride: Int,
        pixelStride: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
    ): Long {
        if (offset < 0 || rowStride <= 0 || pixelStride <= 0 || left < 0 || top < 0 || width <= 0 || height <= 0) return -1L
        // One past the last sample's byte in a row; e.g. left 2, width 4, pixelStride 2 gives 5 *
        // 2 + 1 = 11.
        val rowSpan = (left + width - 1).toLong() * pixelStride + 1
        // Single-row regions never step across a stride gap.
        if (rowSpan > rowStride && height > 1) return -1L
        // Long arithmetic so large strides cannot overflow Int before the comparison with the
        // buffer limit.
        return offset + (top + height - 1).toLong() * rowStride + rowSpan
    }

    /**
     * Copy [region] of plane [source] into [target] starting at [targetOffset], resampled to
     * [targetWidth]x[targetHeight] by nearest-sample `idx * src / dst` indexing. Both planes'
     * bounds are validated with [planeEnd] before any byte is written; returns false on a bad
     * layout, out-of-bounds geometry, or a read-only target.
     *
     * Unit-stride rows of equal width take a per-row bulk path.
     */
    fun copyPlane(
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
        val sourceEnd = planeEnd(
            sourceOffset,
            sourceRowStride,
            sourcePixelStride,
            region.left,
            region.top,
            region.width,
            region.height,
        )
        val targetEnd = planeEnd(targetOffset, targetRowStride, targetPixelStride, 0, 0, targetWidth, targetHeight)
        // All validation happens before the first write, so a false return leaves target
        // untouched.
        if (sourceEnd < 0L || targetEnd < 0L || sourceEnd > source.limit() || targetEnd > target.limit()) return false
        if (target.isReadOnly) return false
        val sameWidth = region.width == targetWidth
        for (ty in 0 until targetHeight) {
            // Nearest-row sampling; e.g. region height 4 into target height 2 reads rows top + 0
            // and top + 2.
            val sy = region.top + (ty.toLong() * region.height / targetHeight).toInt()
            val srcRow = sourceOffset + sy * sourceRowStride
            val dstRow = targetOffset + ty * targetRowStride
            if (sameWidth && sourcePixelStride == 1 && targetPixelStride == 1) {
                // 1:1 rows — bulk-move without touching either buffer's shared position.
                val from = source.duplicate()
                from.limit(srcRow + region.left + targetWidth)
                from.position(srcRow + region.left)
                val to = target.duplicate()
                to.position(dstRow)
                // Copies exactly from's remaining bytes, which is targetWidth.
                to.put(from)
            } else {
                for (tx in 0 until targetWidth) {
                    val sx = region.left + (region.width.toLong() * tx / targetWidth).toInt()
                    // Absolute get and put leave both buffers' positions unchanged.
                    target.put(dstRow + tx * targetPixelStride, source.get(srcRow + sx * sourcePixelStride))
                }
            }
        }
        return true
    }

}
