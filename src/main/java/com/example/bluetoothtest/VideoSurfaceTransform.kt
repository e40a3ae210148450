/*
 * Fits decoded video into a TextureView by building a 3x3 transform that rotates the frame by a
 * multiple of 90 degrees, scales it to fit or fill the view, and centres it. apply reads the
 * view's laid-out size, gets the nine values from calculateMatrixValues and sets them as the
 * view's transform. calculateMatrixValues is pure and throws on non-positive sizes or an off-grid
 * rotation, so it can be checked without a view. In debug builds with a trace session, apply also
 * logs the resulting viewport as one JSON line.
 */
package com.example.bluetoothtest

import android.graphics.Matrix
import android.util.Log
import android.view.TextureView
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/** Applies the intended presentation transform once a negotiated size and laid-out view exist. */
object VideoSurfaceTransform {
    fun apply(
        textureView: TextureView,
        encodedWidth: Int,
        encodedHeight: Int,
        rotationDegrees: Int,
        scaleMode: VideoScaleMode,
        debugTraceSession: String? = null
    ) {
        // Before layout the view is 0x0 and a scale would divide by zero, so nothing is applied;
        // the caller must call again once the view has a size.
        if (textureView.width == 0 || textureView.height == 0) return
        val matrix = Matrix().apply {
            setValues(
                calculateMatrixValues(
                    textureView.width,
                    textureView.height,
                    encodedWidth,
                    encodedHeight,
                    rotationDegrees,
                    scaleMode
                )
            )
        }
        textureView.setTransform(matrix)
        if (BuildConfig.DEBUG && debugTraceSession != null) {
            // Debug builds log the viewport geometry for benchmark traces.
            val location = IntArray(2).also(textureView::getLocationOnScreen)
            // One log line is written per applied transform, and mirror is always reported as
            // false.
            Log.i(
                "BluetoothVideo",
                "BENCHMARK viewport v1 " + JSONObject()
                    .put("session", debugTraceSession)
                    .put("pid", android.os.Process.myPid())
                    .put("clock", "System.nanoTime")
                    .put("at_ns", System.nanoTime())
                    .put("view_id", textureView.id)
                    .put("x", location[0])
                    .put("y", location[1])
                    .put("width", textureView.width)
                    .put("height", textureView.height)
                    .put("encoded_width", encodedWidth)
                    .put("encoded_height", encodedHeight)
                    .put("rotation", rotationDegrees)
                    .put("mirror", false)
                    .put("scale_mode", scaleMode.name)
            )
        }
    }

    /**
     * Returns a TextureView transform matrix. [rotationDegrees] is the clockwise rotation required
     * to display the encoded frame upright. With FILL the frame covers the view; otherwise the full
     * frame remains visible inside [viewWidth] x [viewHeight], with letterboxing when aspect ratios differ.
     */
    internal fun calculateMatrixValues(
        viewWidth: Int,
        viewHeight: Int,
        encodedWidth: Int,
        encodedHeight: Int,
        rotationDegrees: Int,
        scaleMode: VideoScaleMode
    ): FloatArray {
        require(viewWidth > 0 && viewHeight > 0)
        require(encodedWidth > 0 && encodedHeight > 0)
        // floorMod keeps the result in 0..359, so -90 becomes 270 and 450 becomes 90.
        val rotation = Math.floorMod(rotationDegrees, 360)
        require(rotation % 90 == 0) { "Video rotation must be a multiple of 90 degrees" }

        // For quarter turns the upright frame's width is the encoded height, so the fit is
        // computed on the swapped sizes.
        val rotatedWidth = if (rotation == 90 || rotation == 270) encodedHeight else encodedWidth
        val rotatedHeight = if (rotation == 90 || rotation == 270) encodedWidth else encodedHeight
        val scaleX = viewWidth.toFloat() / rotatedWidth.toFloat()
        val scaleY = viewHeight.toFloat() / rotatedHeight.toFloat()
        // FILL takes the larger factor so the frame covers the view and crops the overflow; any
        // other mode takes the smaller factor, so the whole frame stays visible.
        val scale = when (scaleMode) {
            VideoScaleMode.FILL -> max(scaleX, scaleY)
            else -> min(scaleX, scaleY)
        }
        // Centres the scaled frame. For a 1080x1920 view, a 1920x1080 frame and rotation 0, the
        // smaller factor is 0.5625, giving translateX 0 and translateY (1920 - 607.5) / 2 =
        // 656.25. FILL gives a negative offset, which crops both sides equally.
        val translateX = (viewWidth - rotatedWidth * scale) / 2f
        val translateY = (viewHeight - rotatedHeight * scale) / 2f
        // TextureView first stretches content to the whole view, so dividing by the view size
        // undoes that stretch. In the example, sourceScaleY is 1080 * 0.5625 / 1920 ≈ 0.316.
        val sourceScaleX = encodedWidth * scale / viewWidth
        val sourceScaleY = encodedHeight * scale / viewHeight

        // The else branch handles 270, the only value left after the checks above.
        return when (rotation) {
            0 -> floatArrayOf(
                sourceScaleX, 0f, translateX,
                0f, sourceScaleY, translateY,
                0f, 0f, 1f
            )
            // Content y goes to x, reversed, and content x goes to y. The offset encodedHeight *
            // scale shifts the reversed axis back into view.
            90 -> floatArrayOf(
                0f, -sourceScaleY, encodedHeight * scale + translateX,
                sourceScaleX, 0f, translateY,
                0f, 0f, 1f
            )
            // Both axes are reversed, so each axis is shifted by its full scaled length plus its
            // centring offset.
            180 -> floatArrayOf(
                -sourceScaleX, 0f, encodedWidth * scale + translateX,
                0f, -sourceScaleY, encodedHeight * scale + translateY,
                0f, 0f, 1f
            )
            else -> floatArrayOf(
                0f, sourceScaleY, translateX,
                -sourceScaleX, 0f, encodedWidth * scale + translateY,
                0f, 0f, 1f
            )
        }
    }
}
