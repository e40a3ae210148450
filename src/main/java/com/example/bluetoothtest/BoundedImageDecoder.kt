package com.example.bluetoothtest

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileDescriptor

/**
 * Decode UNTRUSTED bytes into a bounded bitmap, refusing with a reason
 * instead of crashing.
 *
 * First a bounds-only decode (`inJustDecodeBounds`) validates the header and
 * rejects non-images and pictures whose pixel area exceeds the cap before
 * any bitmap is allocated. Then a display-size ARGB_8888 decode at the
 * longest-edge target, scaled down further if it still exceeds that edge.
 */
object BoundedImageDecoder {

    /** Default longest edge for a shared photo. */
    const val DEFAULT_EDGE = 1280

    /**
     * Decode [fd] into a bitmap whose longest edge is at most [maxEdge],
     * refusing sources whose area is over [maxPixels].
     *
     * @throws DecodeRefused when the file isn't a decodable image, fails to
     *   decode, or has a total area over [maxPixels].
     */
    @Throws(DecodeRefused::class)
    fun decode(fd: FileDescriptor, maxEdge: Int, maxPixels: Long = 40_000_000): Bitmap {
        // A bad edge throws IllegalArgumentException, not DecodeRefused.
        require(maxEdge in 64..4096)

        // 1. Bounds-only pass: validate the header and pixel dimensions
        //    without allocating pixel storage.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this returns null by design. Only outWidth and outHeight are
        // read, and they stay nonpositive for non-images.
        BitmapFactory.decodeFileDescriptor(fd, null, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        if (srcW <= 0 || srcH <= 0) throw DecodeRefused("Not a picture this phone can decode")
        // Multiplying as Long avoids Int overflow. For example, 50_000 × 50_000 = 2.5e9 exceeds
        // Int.MAX_VALUE.
        if (srcW.toLong() * srcH.toLong() > maxPixels) throw DecodeRefused("The picture is larger than 40 megapixels")

        // 2. Display-size ARGB_8888 decode.
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = PhotoGeometry.displaySampleSize(srcW, srcH, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFileDescriptor(fd, null, decodeOpts)
            ?: throw DecodeRefused("The picture is damaged")

        // 3. Sampling only reduces by powers of two, so scale the rest of the way.
        val decodedMax = maxOf(decoded.width, decoded.height)
        // Example with maxEdge 1280: if sampling yields 2000×1500, scale is 0.64 and the output is
        // 1280×960.
        if (decodedMax <= maxEdge) return decoded
        val scale = maxEdge.toFloat() / decodedMax.toFloat()
        val outW = maxOf(1, (decoded.width * scale).toInt())
        val outH = maxOf(1, (decoded.height * scale).toInt())
        val scaled = Bitmap.createScaledBitmap(decoded, outW, outH, true)
        // createScaledBitmap can return its input unchanged, so recycle only a distinct source.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }
}
