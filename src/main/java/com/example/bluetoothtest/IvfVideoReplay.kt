/*
 * Loads an IVF clip at construction and rejects it unless its codec id, resolution and FPS match
 * the caller's selection. start() then launches one thread that hands each frame to onPacket once
 * its timestamp has elapsed since that thread began. The running flag is shared between the thread
 * and close(). Clearing it ends the wait loop within one park slice, and the thread clears it
 * itself when the clip ends or throws. Both callbacks run on the worker thread, and onStatus is
 * called only after every frame has been delivered.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread

/** Replays the frames of an IVF clip in real time at their presentation timestamps. */
internal class IvfVideoReplay(
    file: File,
    expectedCodecId: Int,
    expectedSettings: VideoSettings,
    private val onPacket: (kind: Int, presentationTimeUs: Long, payload: ByteArray) -> Unit,
    private val onStatus: (String) -> Unit,
) : Closeable {
    private val stream = IvfReader.read(file)
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    init {
        require(stream.codecId == expectedCodecId) { "Replay codec does not match the selected encoder" }
        require(stream.width == expectedSettings.resolution.width && stream.height == expectedSettings.resolution.height) {
            "Replay is ${stream.width}x${stream.height}; select that resolution"
        }
        require(stream.fps == expectedSettings.fps) {
            "Replay is ${stream.fps} FPS; select that frame rate"
        }
    }

    fun start() {
        // compareAndSet makes a second start() fail while a replay is still running.
        check(running.compareAndSet(false, true)) { "Replay already started" }
        worker = thread(name = "IvfVideoReplay") {
            val origin = System.nanoTime()
            try {
                for (frame in stream.frames) {
                    while (running.get()) {
                        // The deadline is the origin plus the frame timestamp in nanoseconds; a
                        // late frame is sent at once rather than skipped.
                        val waitNs = origin + frame.presentationTimeUs * 1_000L - System.nanoTime()
                        if (waitNs <= 0L) break
                        // Parking at most 20 ms at a time lets a cleared running flag end the wait
                        // promptly.
                        LockSupport.parkNanos(waitNs.coerceAtMost(20_000_000L))
                    }
                    if (!running.get()) return@thread
                    onPacket(
                        if (frame.keyFrame) 2 else 0,
                        frame.presentationTimeUs,
                        frame.payload,
                    )
                }
                onStatus("Deterministic IVF replay finished: ${stream.frames.size} frames")
            } finally {
                running.set(false)
            }
        }
    }

    override fun close() {
        running.set(false)
        worker?.interrupt()
        // Waits at most one second, and runCatching swallows an interrupted join.
        runCatching { worker?.join(1_000) }
        worker = null
    }
}
