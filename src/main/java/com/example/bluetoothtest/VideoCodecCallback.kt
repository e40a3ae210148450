/*
 * Routes MediaCodec's asynchronous events for one decoder attempt into shared VideoStreamDecoder
 * state. Input buffer indices are queued and handed to drainInput. Output buffers are timed
 * against the playout clock, or the first-frame ramp when one is set, and are released either at
 * once or from a task posted on the worker at playout time. Empty and codec-config buffers are
 * released without rendering. Every callback is gated on activeAttempt, and exceptions go to
 * decoder.fail.
 */
package com.example.bluetoothtest

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Trace
import android.util.Log

/** Codec callback for one decoder attempt; events from any other attempt are ignored. */
internal class VideoCodecCallback(
    private val attempt: Int,
    private val decoder: VideoStreamDecoder,
) : MediaCodec.Callback() {
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        // While stopped or blocked, the index is not queued, so the decoder never feeds this
        // buffer.
        if (attempt != decoder.activeAttempt || !decoder.running.get() || decoder.decoderInputBlocked.get()) return
        // The offer time goes to the stall detector before queueing.
        decoder.stallDetector.onInputBufferOffered(System.nanoTime())
        decoder.availableInputBuffers.addLast(index)
        // This runs after every enqueue, so a waiting input can go to the codec as soon as a
        // buffer frees up.
        decoder.drainInput()
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        if (attempt != decoder.activeAttempt || !decoder.running.get() || decoder.decoderInputBlocked.get()) return
        decoder.stallDetector.onOutput(System.nanoTime())
        // This counts every output that passes the gate, including config and empty buffers.
        decoder.outputsTotal++
        val shouldRender = try {
            // Only non-empty, non-config buffers are rendered. For example, size 0 or the
            // CODEC_CONFIG flag goes to the plain release below.
            info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
        } catch (exception: Exception) {
            decoder.fail(exception)
            return
        }
        if (shouldRender) {
            try {
                val onFirstDecoded = decoder.onFirstDecoded
                // The flag is claimed only when a callback exists, so it fires at most once. A
                // callback set later still fires on the next output.
                if (onFirstDecoded != null && decoder.firstDecodedTold.compareAndSet(false, true)) {
                    onFirstDecoded.invoke()
                }
                val now = System.nanoTime()
                val mediaTimeUs = info.presentationTimeUs
                decoder.debugStageTrace?.record("decoder_output", mediaTimeUs, info.size)
                decoder.recordDecodeLatency(mediaTimeUs, now)
                val firstFrameRamp = decoder.playoutRamp
                // With no ramp, the very first frame (none submitted yet) can show at once.
                // Otherwise the playout clock's time is used, adjusted by the ramp when one is
                // present.
                val renderTimeNs = if (firstFrameRamp == null) {
                    if (decoder.presentFirstFrameImmediately && decoder.submittedForRenderFrames.get() == 0) {
                        now
                    } else {
                        decoder.playoutClock.renderTimeNs(mediaTimeUs, now)
                    }
                } else {
                    firstFrameRamp.renderTimeNs(
                        mediaTimeUs,
                        decoder.playoutClock.renderTimeNs(mediaTimeUs, now),
                        now,
                    )
                }
                // The delay is negative when the render time has already passed.
                decoder.scheduledRenderDelay.recordNanos(renderTimeNs - now)
                // This is captured now, so a deferred release still uses the generation from
                // output time.
                val generation = decoder.presentationGeneration
                val releaseDelayMs =
                    if (decoder.releaseAtPlayout) decoderFeedDelayMs(renderTimeNs, System.nanoTime(), 0L)
                    else 0L
                if (releaseDelayMs > 0L) {
                    // If deferredOutputGeneration changes, pending tasks see the mismatch and
                    // stop.
                    val outputGeneration = decoder.deferredOutputGeneration
                    decoder.deferredOutputCount++
                    decoder.deferredOutputHighWater =
                        maxOf(decoder.deferredOutputHighWater, decoder.deferredOutputCount)
                    // Hold the output on the worker until its playout time, then release it.
                    decoder.worker.postDelayed(object : Runnable {
                        override fun run() {
                            if (outputGeneration != decoder.deferredOutputGeneration) return
                            // A held buffer is counted as discarded rather than released once the
                            // decoder stops, blocks or fails.
                            if (!decoder.running.get() || decoder.decoderInputBlocked.get() || decoder.failure.get() != null) {
                                decoder.deferredOutputCount--
                                decoder.deferredOutputDiscarded++
                                return
                            }
                            // If the task runs before playout time, it reposts itself for the
                            // remaining delay and the count stays unchanged.
                            decoderFeedDelayMs(renderTimeNs, System.nanoTime(), 0L).takeIf { it > 0L }?.let {
                                decoder.worker.postDelayed(this, it)
                                return
                            }
                            // The count drops before release, so it still falls if the release
                            // throws.
                            decoder.deferredOutputCount--
                            try {
                                // The outer catch does not cover the posted task, so failures are
                                // routed here.
                                decoder.releaseVideoOutput(codec, index, mediaTimeUs, renderTimeNs, generation)
                            } catch (exception: Exception) {
                                decoder.fail(exception)
                            }
                        }
                    }, releaseDelayMs)
                } else {
                    decoder.releaseVideoOutput(codec, index, mediaTimeUs, renderTimeNs, generation)
                }
            } catch (exception: Exception) {
                decoder.fail(exception)
            }
        } else {
            try {
                if (BuildConfig.DEBUG) {
                    Trace.beginSection("video.decode.release-output")
                    // The finally block pairs endSection with beginSection even when the release
                    // throws.
                    try {
                        codec.releaseOutputBuffer(index, false)
                    } finally {
                        Trace.endSection()
                    }
                } else {
                    codec.releaseOutputBuffer(index, false)
                }
            } catch (exception: Exception) {
                decoder.fail(exception)
            }
        }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        // Records the size the decoder actually produces and logs any mismatch
        // against the size it was configured with.
        if (attempt != decoder.activeAttempt) return
        // Formats without a decoded size are ignored, and lastOutputSize keeps its old value.
        val decoded = decodedOutputSize(format) ?: return
        val (decodedWidth, decodedHeight) = decoded
        decoder.lastOutputSize = decodedWidth to decodedHeight
        val configured = decoder.formatTracker.codedSize()
        // For example, decoded 864x480 against configured 854x480 is logged, while an exact match
        // logs nothing.
        if (decodedWidth != configured.first || decodedHeight != configured.second) {
            val prefix = if (BuildConfig.DEBUG) "BENCHMARK " else ""
            Log.i(
                "BluetoothVideo",
                "${prefix}decoder_output_size: decoded=${decodedWidth}x${decodedHeight} | " +
                    "configured=${configured.first}x${configured.second} | " +
                    "header=${decoder.header.width}x${decoder.header.height} | decoder=${decoder.decoderName}",
            )
        }
    }

    override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
        // running is not checked, so an error on the active attempt always reaches fail.
        if (attempt == decoder.activeAttempt) {
            decoder.fail(error)
        }
    }
}
