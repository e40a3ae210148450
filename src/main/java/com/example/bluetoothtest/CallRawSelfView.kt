/*
 * Plays a raw I420 fixture file as a downscaled self-view, timed by the raw reference clock. After
 * start(), a tick loop on a background HandlerThread runs at displayFps and reads the frame that
 * the clock's origin and the current time select. It converts that frame to subsampled ARGB in one
 * of two reused bitmaps and posts it to the main thread for onFrame. framePending skips rendering
 * until the previous post has run. close() may come from any thread and closes the file on the
 * background thread.
 */
package com.example.bluetoothtest

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Self-view for raw fixture input: plays the I420 frames of the fixture
 * file, subsampled to bitmaps, in step with the raw reference clock.
 */
internal class CallRawSelfView(
    private val file: File,
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val displayFps: Int,
    private val clock: () -> RawReferenceClock?,
    private val onFrame: (Bitmap) -> Unit
) : Closeable {
    private val step = rawSelfViewStep(width, height)
    private val thread = HandlerThread("CallRawSelfView", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    private var handler: Handler? = null
    private var input: RandomAccessFile? = null
    private lateinit var frame: ByteArray
    private lateinit var pixels: IntArray
    /**
     * Volatile because callers set it while the background loop reads it.
     */
    @Volatile private var paused = false
    /**
     * Set on the background thread before posting and cleared on main, so at most one bitmap post
     * is pending at a time.
     */
    private val framePending = AtomicBoolean(false)
    /**
     * Integer division, e.g. width 640 with step 2 gives 320 columns.
     */
    private val outWidth = width / step
    private val outHeight = height / step
    /**
     * One I420 frame is a full Y plane plus two quarter-size chroma planes, e.g. 640x480 gives
     * 460800 bytes.
     */
    private val frameBytes = width * height * 3 / 2
    private val bitmaps = arrayOfNulls<Bitmap>(2)
    private var nextBitmap = 0

    fun start() {
        thread.start()
        val bg = Handler(thread.looper)
        handler = bg
        bg.post(tick)
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    // Background-thread rate loop at displayFps.
    private val tick = object : Runnable {
        override fun run() {
            if (closed.get()) return
            if (!paused && !framePending.get()) {
                try {
                    renderCurrentFrame()
                } catch (t: Throwable) {
                    // Read failure: stop the loop quietly.
                    Log.w("BluetoothVideo", "Call raw self-view stopped: ${t.message}")
                    // Returning without reposting ends the loop for good; close() is still needed
                    // to quit the thread.
                    return
                }
            }
            // E.g. displayFps 15 gives a 66 ms delay; coerceAtLeast avoids division by zero.
            handler?.postDelayed(this, 1000L / displayFps.coerceAtLeast(1))
        }
    }

    private fun renderCurrentFrame() {
        // With no clock yet, the frame is skipped and the loop keeps ticking.
        val origin = clock()?.monotonicOriginNs ?: return
        val raf = input ?: RandomAccessFile(file, "r").also { input = it }
        // Integer division drops a trailing partial frame; a file shorter than one frame renders
        // nothing.
        val fileFrames = raf.length() / frameBytes
        if (fileFrames <= 0) return
        if (!::frame.isInitialized) {
            frame = ByteArray(frameBytes)
            pixels = IntArray(outWidth * outHeight)
        }
        val index = rawFixtureFrameIndex(System.nanoTime(), origin, fps, fileFrames)
        // The Long multiplication keeps large file offsets from overflowing Int.
        raf.seek(index * frameBytes.toLong())
        raf.readFully(frame)
        i420ToArgbSubsampled(frame, width, height, step, pixels)
        // Two bitmaps alternate so the one handed to main is not the one
        // drawn into next.
        val bitmap = bitmaps[nextBitmap] ?: Bitmap.createBitmap(
            outWidth,
            outHeight,
            Bitmap.Config.ARGB_8888
        ).also { bitmaps[nextBitmap] = it }
        nextBitmap = 1 - nextBitmap
        bitmap.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight)
        framePending.set(true)
        mainHandler.post {
            framePending.set(false)
            // The closed check stops delivery of frames posted just before close().
            if (!closed.get()) onFrame(bitmap)
        }
    }

    override fun close() {
        // compareAndSet makes repeated close() calls no-ops.
        if (!closed.compareAndSet(false, true)) return
        val bg = handler
        if (bg == null) {
            thread.quit()
            return
        }
        // Closing the file on the background thread keeps it from racing a read in progress; the
        // tick then sees closed and stops.
        bg.post {
            runCatching { input?.close() }
            input = null
            thread.quitSafely()
        }
    }
}
