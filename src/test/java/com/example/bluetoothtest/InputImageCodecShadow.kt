package com.example.bluetoothtest

import android.media.Image
import android.media.MediaCodec
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's MediaCodec shadow plus what its native side leaves out: an input [Image] over the
 * codec's input buffer, laid out as tight I420 of [width] x [height], as a YUV encoder offers it,
 * and the runtime parameters the app sets, kept in [parameters].
 */
@Implements(MediaCodec::class)
class InputImageCodecShadow : ShadowMediaCodec() {
    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image? {
        if (!input) return null
        val buffer = getBuffer(true, index)
        val chroma = (width / 2) * (height / 2)
        fun slice(at: Int, size: Int): ByteBuffer =
            buffer.duplicate().apply { position(at); limit(at + size) }.slice()
        val planes = arrayOf(
            plane(slice(0, width * height), width),
            plane(slice(width * height, chroma), width / 2),
            plane(slice(width * height + chroma, chroma), width / 2),
        )
        return object : Image() {
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getWidth() = InputImageCodecShadow.width
            override fun getHeight() = InputImageCodecShadow.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() = Unit
        }
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        parameters += keys.zip(values)
    }

    private fun plane(bytes: ByteBuffer, rowStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer() = bytes
    }

    companion object {
        var width = 64
        var height = 48
        val parameters: MutableList<Pair<String, Any>> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
