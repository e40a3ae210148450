package com.example.bluetoothtest

import java.nio.ByteBuffer

/** A single luma plane of a decoded frame. */
fun interface LumaPlane {
    /**
     * Returns the luma sample at column x and row y.
     */
    fun luma(x: Int, y: Int): Int
}

/** The luma plane that starts at [offset] of [buffer], read by absolute index. */
fun lumaPlaneOf(buffer: ByteBuffer, offset: Int, rowStride: Int, pixelStride: Int = 1): LumaPlane =
    LumaPlane { x, y -> buffer.get(offset + y * rowStride + x * pixelStride).toInt() and 0xFF }

/** The luma plane that starts at [offset] of a packed frame such as I420. */
fun lumaPlaneOf(bytes: ByteArray, offset: Int, rowStride: Int): LumaPlane =
    lumaPlaneOf(ByteBuffer.wrap(bytes), offset, rowStride)
