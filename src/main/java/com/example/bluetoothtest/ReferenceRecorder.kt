/*
 * Copies the planes of each camera Image into a tightly packed I420 frame, appends that frame to a
 * raw video file, and writes a CSV row pairing the frame index with its timestamp. Both output
 * files are opened at construction, after the directory is created. record and close are
 * synchronized, so the frame counter and both streams stay consistent across threads. Once
 * frameLimit frames are written or the recorder is closed, further frames are dropped silently.
 */
package com.example.bluetoothtest

import android.media.Image

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** Streams frames into an I420 file, with their timestamps in a CSV. */
class ReferenceRecorder(
    directory: File,
    private val width: Int,
    private val height: Int,
    private val frameLimit: Int
) : Closeable {
    init {
        directory.mkdirs()
    }

    private val videoOutput = FileOutputStream(File(directory, "reference.yuv")).buffered(4 * 1024 * 1024)
    private val timestampOutput = File(directory, "reference.timestamps.csv").bufferedWriter()
    private var frames = 0
    private var closed = false

    init {
        timestampOutput.append("frame,presentation_time_us\n")
    }

    @Synchronized
    fun record(
        image: Image,
        visible: PlaneRegion = YuvPlaneCopy.visibleRegion(image.width, image.height, null)
    ) {
        // Calls made after close, or after the limit is reached, return without writing anything.
        if (closed || frames >= frameLimit) return
        val frameBytes = ByteArray(YuvPlaneCopy.i420Bytes(width, height))
        val target = ByteBuffer.wrap(frameBytes)
        var targetOffset = 0
        // Plane 0 is copied at the full output size, and every later plane uses chromaSize of each
        // dimension.
        image.planes.forEachIndexed { index, plane ->
            val planeWidth = if (index == 0) width else YuvPlaneCopy.chromaSize(width)
            val planeHeight = if (index == 0) height else YuvPlaneCopy.chromaSize(height)
            // The visible region is mapped into this plane's coordinates, then center-cropped so
            // it fits the output plane.
            val source = YuvPlaneCopy.centerCropWithin(
                YuvPlaneCopy.planeRegion(visible, index),
                planeWidth,
                planeHeight
            )
            // targetOffset places the planes back to back in frameBytes, in plane order: luma
            // first, then each chroma plane.
            val copied = YuvPlaneCopy.copyPlane(
                plane.buffer,
                plane.buffer.position(),
                plane.rowStride,
                plane.pixelStride,
                source,
                target,
                targetOffset,
                planeWidth,
                1,
                planeWidth,
                planeHeight
            )
            // A failed copy throws before the frame reaches the file, so a partial frame is never
            // written.
            check(copied) { "Reference plane $index layout is outside its buffer" }
            targetOffset += planeWidth * planeHeight
        }
        videoOutput.write(frameBytes)
        // Image timestamps are in nanoseconds; for example, 33_366_000 ns is written as 33_366 µs.
        val presentationTimeUs = image.timestamp / 1_000L
        timestampOutput.append("$frames,$presentationTimeUs\n")
        frames += 1
        // Flushing when the limit is reached puts every recorded frame on disk even before close
        // is called.
        if (frames == frameLimit) {
            videoOutput.flush()
            timestampOutput.flush()
        }
    }

    @Synchronized
    override fun close() {
        // Repeated close calls are no-ops.
        if (closed) return
        closed = true
        videoOutput.close()
        timestampOutput.close()
    }
}
