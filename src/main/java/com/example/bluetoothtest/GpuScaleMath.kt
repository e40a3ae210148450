package com.example.bluetoothtest

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure, GPU-free policy for GPU scaling: the resolution ladder, capture selection, crop
 * geometry and texture-transform algebra.
 *
 * Coordinate conventions:
 *  - A [CropRect] is an aspect-preserving sub-rectangle of the full frame in normalized
 *    coordinates; its size is the fraction of the source kept on each axis ([left]/[top] are
 *    its normalized top-left).
 *  - Frame corners are (0,0),(1,0),(1,1),(0,1).
 */
object GpuScaleMath {

    /** Standard rungs, short side, highest first. */
    val RUNG_HEIGHTS = intArrayOf(720, 540, 480, 360, 240, 180, 144)

    /** Largest capture mode considered usable. */
    const val MAX_CAPTURE_PIXELS: Long = 2088960L // 1920*1088

    /** A usable camera capture mode; [maxFps] is the highest frame rate the mode serves. */
    data class CaptureMode(val width: Int, val height: Int, val maxFps: Int) {
        /**
         * Widening before multiplying keeps large modes from overflowing Int.
         */
        val pixels: Long get() = width.toLong() * height
    }

    data class Aspect(val num: Int, val den: Int) {
        val ratio: Double get() = num.toDouble() / den
    }

    /** Sub-rectangle of the source kept for an aspect-preserving scale. Full frame = identity. */
    data class CropRect(val left: Float, val top: Float, val width: Float, val height: Float) {
        val isFull: Boolean
            get() = left == 0f && top == 0f && width == 1f && height == 1f
    }

    // ------------------------------------------------------------------------------------------
    // Ladder
    // ------------------------------------------------------------------------------------------

    /** Common display aspect ratios, matched within 1%. */
    private val COMMON_ASPECTS = listOf(
        16 to 9, 4 to 3, 3 to 2, 16 to 10, 5 to 4,
        1 to 1, 2 to 1, 18 to 9, 21 to 9
    )

    /**
     * The aspect a session resolution displays with: the common ratio it is ~exact to, else the
     * concrete pixel dimensions themselves.
     */
    fun aspectOf(width: Int, height: Int): Aspect {
        // A zero height would make the ratio infinite.
        require(width > 0 && height > 0)
        val target = width.toDouble() / height.toDouble()
        // Relative 1% tolerance. 1366x768 (1.7786) is within 0.05% of 16:9 and maps to it.
        COMMON_ASPECTS.firstOrNull { (num, den) ->
            abs(target - num.toDouble() / den) / (num.toDouble() / den) <= 0.01
        }?.let { (num, den) -> return Aspect(num, den) }
        return Aspect(width, height)
    }

    /** Round-half-up to the encoder's granularity, never below one granule. */
    fun roundToMultiple(value: Double, multiple: Int): Int =
        max(multiple, (kotlin.math.floor(value / multiple + 0.5) * multiple).toInt())

    /**
     * Ladder rungs for [session], largest first, deduplicated, starting with the session itself
     * when [supported]. Every emitted rung is <= session on both axes and accepted by [supported].
     */
    fun rungSizes(
        session: VideoResolution,
        alignWidth: Int,
        alignHeight: Int,
        supported: (width: Int, height: Int) -> Boolean = { _, _ -> true },
    ): List<VideoResolution> {
        // An alignment of 0 would divide by zero in roundToMultiple.
        val aw = max(2, alignWidth) // alignment of at least 2
        val ah = max(2, alignHeight)
        val aspect = aspectOf(session.width, session.height)
        // Rounding can collapse two rungs onto one size, or land on the session size. The set
        // keeps only the first of each.
        val out = LinkedHashSet<Pair<Int, Int>>()
        if (supported(session.width, session.height)) out.add(session.width to session.height)
        for (h in RUNG_HEIGHTS) {
            // The rung height is aligned first and the width follows from the aspect. For 1280x720
            // (16:9) at 16-pixel alignment, 540 becomes 544 and 544*16/9 = 967.1 becomes 960,
            // giving 960x544.
            val rh = roundToMultiple(h.toDouble(), ah)
            val rw = roundToMultiple(rh * aspect.ratio, aw)
            // Rungs wider or taller than the session are skipped, so a 640x480 session gets no 720
            // or 540 rung.
            if (rw <= session.width && rh <= session.height && supported(rw, rh)) {
                out.add(rw to rh)
            }
        }
        // Every rung is within the session on both axes, so only the session itself can have the
        // session's area. When supported, it always sorts first.
        return out.sortedWith(
            compareByDescending<Pair<Int, Int>> { it.first.toLong() * it.second }
                .thenByDescending { it.first }
        ).map { VideoResolution(it.first, it.second, "${it.second}p") }
    }

    // ------------------------------------------------------------------------------------------
    // Capture selection
    // ------------------------------------------------------------------------------------------

    /**
     * The capture mode GPU scaling feeds from for [session]:
     *  1. modes within [MAX_CAPTURE_PIXELS] serving [fps] (all usable modes if none does);
     *  2. exact-aspect covers, smallest first;
     *  3. any-aspect covers, smallest crop first, then fewest pixels;
     *  4. exact-aspect largest; 5. largest crop overall.
     * Null only when no usable capture mode exists.
     */
    fun chooseCapture(
        modes: List<CaptureMode>,
        session: VideoResolution,
        fps: Int,
    ): CaptureMode? {
        // Zero sizes are dropped because the aspect checks divide by them.
        val usable = modes.filter { it.pixels <= MAX_CAPTURE_PIXELS && it.width > 0 && it.height > 0 }
        if (usable.isEmpty()) return null
        // When no mode reaches fps, the rate is dropped as a criterion rather than returning null.
        val inRate = usable.filter { it.maxFps >= fps }.ifEmpty { usable }
        val s = aspectOf(session.width, session.height).ratio

        inRate.filter { it.isExactAspect(s) && it.coversSession(s, session) }
            .minByOrNull { it.pixels }?.let { return it }
        inRate.filter { it.coversSession(s, session) }
            .minWithOrNull(compareBy<CaptureMode> { cropPixels(it, s) }.thenBy { it.pixels })
            ?.let { return it }
        inRate.filter { it.isExactAspect(s) }.maxByOrNull { it.pixels }?.let { return it }
        // inRate is non-empty here, so this is never null.
        return inRate.maxByOrNull { cropPixels(it, s) }
    }

    /**
     * This tolerance is 2%, looser than the 1% used to snap the session aspect.
     */
    private fun CaptureMode.isExactAspect(s: Double): Boolean =
        abs(width.toDouble() / height - s) / s <= 0.02

    /** True when the mode's crop-at-s covers the session rung (±0.5 px): a pure downscale. */
    private fun CaptureMode.coversSession(s: Double, session: VideoResolution): Boolean {
        // Largest aspect-s crop of the mode. At s = 4/3, 1920x1080 keeps 1440x1080.
        val cw = min(width.toDouble(), height * s)
        val ch = min(height.toDouble(), width / s)
        // The half pixel absorbs rounding in the aligned rung sizes.
        return cw + 0.5 >= session.width && ch + 0.5 >= session.height
    }

    /** Pixels of source detail a mode keeps under a crop to aspect [s]. */
    fun cropPixels(mode: CaptureMode, s: Double): Long {
        val cw = min(mode.width.toDouble(), mode.height * s)
        val ch = min(mode.height.toDouble(), mode.width / s)
        return (cw * ch).toLong()
    }

    // ------------------------------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------------------------------

    /** Largest centered aspect-preserving source sub-rect for a src→dst aspect change. */
    fun cropFor(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): CropRect {
        // Zero sizes would divide by zero in the aspect ratios.
        require(srcWidth > 0 && srcHeight > 0 && dstWidth > 0 && dstHeight > 0)
        val sa = srcWidth.toDouble() / srcHeight
        val da = dstWidth.toDouble() / dstHeight
        // Same aspect modulo rounding → exact identity.
        if (abs(sa - da) / da < 1e-6) return CropRect(0f, 0f, 1f, 1f)
        return if (sa > da) {
            // Source wider than destination trims the sides. 16:9 to 4:3 gives width 0.75 and left
            // 0.125.
            val w = (da / sa).toFloat()
            CropRect(left = (1f - w) / 2f, top = 0f, width = w, height = 1f)
        } else {
            // Source taller than destination trims top and bottom, centered.
            val h = (sa / da).toFloat()
            CropRect(left = 0f, top = (1f - h) / 2f, width = 1f, height = h)
        }
    }

    /**
     * Whether [capture]'s frame, cropped to the rung's aspect, can supply [width]x[height]
     * (within half a pixel) without upsampling.
     */
    fun fitsCapture(capture: CaptureMode, width: Int, height: Int): Boolean {
        val crop = cropFor(capture.width, capture.height, width, height)
        // 1920x1080 for 960x720 crops to 1440x1080, which covers it, so this is true.
        return crop.width * capture.width + 0.5 >= width && crop.height * capture.height + 0.5 >= height
    }

    /**
     * Column-major 4x4 (memory layout a[0..15]): the texture transform that scales by the
     * crop's size and translates by its top-left.
     */
    fun cropMatrix(crop: CropRect): FloatArray = floatArrayOf(
        crop.width, 0f, 0f, 0f,
        0f, crop.height, 0f, 0f,
        0f, 0f, 1f, 0f,
        crop.left, crop.top, 0f, 1f
    )

    /** Column-major mat4 product: [a]·[b] (apply b first, then a). */
    fun multiply(a: FloatArray, b: FloatArray): FloatArray {
        require(a.size == 16 && b.size == 16)
        val out = FloatArray(16)
        for (col in 0..3) {
            for (row in 0..3) {
                var sum = 0f
                // Element (row,k) of a times element (k,col) of b, with index col*4+row for
                // (row,col) in both arrays.
                for (k in 0..3) sum += a[k * 4 + row] * b[col * 4 + k]
                out[col * 4 + row] = sum
            }
        }
        return out
    }

    /**
     * Combines [surfaceTextureMatrix] (column-major) with the [crop] transform, the crop being
     * applied to texture coordinates first. A full crop returns an exact copy of the matrix.
     */
    fun textureMatrix(surfaceTextureMatrix: FloatArray, crop: CropRect): FloatArray =
        if (crop.isFull) surfaceTextureMatrix.copyOf()
        else multiply(surfaceTextureMatrix, cropMatrix(crop))

    /** Column-major identity mat4. */
    fun identity(): FloatArray = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Texel offset for a 2x2 box tap at the destination size: a quarter destination texel on
     * each axis, or zero when the crop is not downscaled enough for the tap.
     */
    fun tapOffset(crop: CropRect, captureWidth: Int, dstWidth: Int, dstHeight: Int): Pair<Float, Float> {
        // No offset below a 1.05x horizontal downscale.
        return if (crop.width.toDouble() * captureWidth / dstWidth < 1.05) 0f to 0f
        else 0.25f / dstWidth to 0.25f / dstHeight
    }

    /**
     * Why we can NOT scale on the GPU, or null when we can. The first failing condition in
     * order wins.
     */
    fun offReason(
        featureOn: Boolean,
        autoLadderOn: Boolean,
        usesSurfaceInput: Boolean,
        rawInput: Boolean,
        referenceFrames: Boolean,
        gpuSupported: Boolean = true,
    ): String? = when {
        // Order sets which reason is reported. The switch and ladder come first, and raw input is
        // reported even when usesSurfaceInput is also false.
        !featureOn -> "switch_off"
        !autoLadderOn -> "auto_ladder_off"
        rawInput -> "raw_input"
        !usesSurfaceInput -> "yuv_input_encoder"
        referenceFrames -> "reference_frames"
        !gpuSupported -> "egl_unsupported"
        else -> null
    }
}
