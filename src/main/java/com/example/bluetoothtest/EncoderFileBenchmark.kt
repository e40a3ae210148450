/*
 * Encodes a file of raw I420 frames through one encoder hidden behind the FileEncoder interface.
 * The encoder is either a native libaom/libvpx wrapper or a MediaCodec. run checks the frame size
 * and the input, resolves the rate mode, and gets an encoder from open. It then reads whole
 * frames, encodes each with a computed timestamp and key-frame request, timing only the encode
 * call, and writes the packets to IVF. After the input it flushes the encoder. Byte and key-frame
 * totals are counted as packets are written. Once the encoder and writer have closed, those totals
 * and the per-frame timings become the logged line and the report file.
 */
package com.example.bluetoothtest

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Locale

/**
 * The offline encoder benchmark: encodes the raw I420 frames of [EncoderFileBenchmarkSpec.inputFile]
 * (width x height, 1.5 bytes a pixel) with one encoder, writes the bitstream as IVF and a report
 * beside it in the output directory, and returns the report. libaom serves "av1", libvpx
 * "libvpx"; a named codec, "vp9", "hevc"/"h265" and "avc"/"h264" go through MediaCodec.
 */
internal object EncoderFileBenchmark {
    private const val TAG = "BluetoothVideo"
    /**
     * Used three ways: encode and flush wait up to 100 times this (1 s) for an input buffer, drain
     * to the end polls every 10 ms, and a plain drain does not wait at all.
     */
    private const val TIMEOUT_US = 10_000L

    /** One encoder as the benchmark drives it: frames in, packets out. */
    private interface FileEncoder : AutoCloseable {
        val name: String
        /** The codec id [TraceIvfWriter] takes. */
        val ivfCodecId: Int

        /**
         * May return no packets when the encoder holds output back; flush hands over whatever
         * remains.
         */
        fun encode(frame: ByteArray, ptsUs: Long, keyFrame: Boolean): List<NativeAomPacket>

        fun flush(): List<NativeAomPacket>
    }

    private class NativeFileEncoder(
        private val encoder: NativeVideoEncoder,
        override val name: String,
        override val ivfCodecId: Int,
        frameBytes: Int,
    ) : FileEncoder {
        /**
         * One direct buffer sized to a single frame, reused for every frame.
         */
        private val buffer = ByteBuffer.allocateDirect(frameBytes)

        override fun encode(frame: ByteArray, ptsUs: Long, keyFrame: Boolean): List<NativeAomPacket> {
            // The first clear readies the buffer for put, which moves the position to the end. The
            // second clear resets position to 0 and limit to capacity, so the native side reads
            // the whole frame from its start.
            buffer.clear()
            buffer.put(frame)
            buffer.clear()
            return encoder.encode(buffer, ptsUs, keyFrame, -1).toList()
        }

        override fun flush(): List<NativeAomPacket> = encoder.flush().toList()

        override fun close() = encoder.close()
    }

    private class MediaCodecFileEncoder(
        spec: EncoderFileBenchmarkSpec,
        mime: String,
        rateControl: EncoderRateControl,
    ) : FileEncoder {
        /**
         * A codec named in the spec wins; otherwise the platform picks an encoder for the MIME
         * type.
         */
        private val codec = spec.codecName?.let { MediaCodec.createByCodecName(it) }
            ?: MediaCodec.createEncoderByType(mime)
        override val name: String = codec.name
        /**
         * HEVC, the only other MIME type open passes in, falls to the else branch.
         */
        override val ivfCodecId = when (mime) {
            MediaFormat.MIMETYPE_VIDEO_VP9 -> 2
            MediaFormat.MIMETYPE_VIDEO_AV1 -> 3
            MediaFormat.MIMETYPE_VIDEO_AVC -> 4
            else -> 5
        }
        private val width = spec.width
        private val height = spec.height
        private val info = MediaCodec.BufferInfo()
        /** Codec config (parameter sets) goes in front of the next frame, as IVF has no header for it. */
        private var config: ByteArray? = null

        init {
            val format = MediaFormat.createVideoFormat(mime, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // The spec is in kbps, so 2,000 becomes 2,000,000 bits per second.
                setInteger(MediaFormat.KEY_BIT_RATE, spec.bitrateKbps * 1000)
                setInteger(MediaFormat.KEY_FRAME_RATE, spec.fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, spec.keyFrameIntervalSeconds)
                setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    when {
                        rateControl == EncoderRateControl.VBR -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                        // Below API 31, CBR_FD is configured as plain CBR.
                        rateControl == EncoderRateControl.CBR_FD && Build.VERSION.SDK_INT >= 31 ->
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD
                        else -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                    },
                )
            }
            // The caller never receives this object when the constructor throws, so the codec is
            // released here before rethrowing.
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
            } catch (e: Throwable) {
                codec.release()
                throw e
            }
        }

        override fun encode(frame: ByteArray, ptsUs: Long, keyFrame: Boolean): List<NativeAomPacket> {
            // The sync-frame request goes in before the frame it should apply to is queued.
            if (keyFrame) codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            // Waits up to 1 s; with no free buffer the check throws IllegalStateException and the
            // run ends.
            val index = codec.dequeueInputBuffer(TIMEOUT_US * 100)
            check(index >= 0) { "$name took no input" }
            fill(checkNotNull(codec.getInputImage(index)) { "$name gave no input image" }, frame)
            codec.queueInputBuffer(index, 0, frame.size, ptsUs, 0)
            return drain(false)
        }

        override fun flush(): List<NativeAomPacket> {
            val index = codec.dequeueInputBuffer(TIMEOUT_US * 100)
            // With no input buffer free, no end-of-stream can be queued, so only the packets ready
            // now are returned.
            if (index < 0) return drain(false)
            // An empty buffer flagged end-of-stream tells the codec input is over; drain(true)
            // then reads until that flag comes back.
            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return drain(true)
        }

        override fun close() {
            // stop may throw when the codec is in an error state; release must still run.
            runCatching { codec.stop() }
            codec.release()
        }

        /** Copies the I420 frame into the codec's planes, whatever their strides. */
        private fun fill(image: Image, frame: ByteArray) {
            // offset walks the I420 frame through Y, then U, then V. At 640x480 that is 307,200 Y
            // bytes and 76,800 each for U and V. Absolute puts use each plane's row and pixel
            // stride, so interleaved chroma with pixelStride 2 is filled too.
            var offset = 0
            image.planes.forEachIndexed { plane, p ->
                val w = if (plane == 0) width else width / 2
                val h = if (plane == 0) height else height / 2
                for (row in 0 until h) {
                    for (col in 0 until w) p.buffer.put(row * p.rowStride + col * p.pixelStride, frame[offset + row * w + col])
                }
                offset += w * h
            }
        }

        /** The packets ready now, or with [untilEnd] all of them up to the end of the stream. */
        private fun drain(untilEnd: Boolean): List<NativeAomPacket> {
            val packets = ArrayList<NativeAomPacket>()
            while (true) {
                // A plain drain polls without waiting. Draining to the end waits 10 ms per try and
                // keeps looping until the end-of-stream buffer arrives.
                val index = codec.dequeueOutputBuffer(info, if (untilEnd) TIMEOUT_US else 0L)
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) break
                // Other negative results, such as a format change, or try-again while draining to
                // the end, just poll again.
                if (index < 0) continue
                val bytes = ByteArray(info.size)
                codec.getOutputBuffer(index)?.apply { position(info.offset) }?.get(bytes)
                val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // Config bytes are held back and put in front of the next non-empty frame: 30
                // config bytes and a 5,000-byte key frame make one 5,030-byte packet.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    config = bytes
                } else if (bytes.isNotEmpty()) {
                    val payload = config?.plus(bytes) ?: bytes
                    config = null
                    val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    packets += NativeAomPacket(payload, info.presentationTimeUs, key, -1)
                }
                // Every dequeued buffer is released, including config and empty end-of-stream
                // buffers.
                codec.releaseOutputBuffer(index, false)
                if (end) break
            }
            return packets
        }
    }

    /**
     * Runs [spec] to the end of its frames or of the input, whichever comes first, and returns the
     * report file. Throws with a setup refusal line when the codec or rate mode cannot be had.
     */
    @Suppress("UNUSED_PARAMETER")
    fun run(context: Context, spec: EncoderFileBenchmarkSpec): File {
        // I420 halves both dimensions for chroma, so an odd size such as 641 wide would lose a
        // chroma column.
        require(spec.width > 0 && spec.height > 0 && spec.width % 2 == 0 && spec.height % 2 == 0) {
            "Frame size ${spec.width}x${spec.height} is not an even I420 size"
        }
        // For example, 1280x720 gives 1,382,400 bytes a frame.
        val frameBytes = spec.width * spec.height * 3 / 2
        require(spec.inputFile.length() >= frameBytes) {
            "${spec.inputFile.name} holds no whole ${spec.width}x${spec.height} frame"
        }
        val rateControl = BenchmarkSetupRefusal.rateControlFor(spec.rateMode)
            ?: throw IllegalArgumentException(BenchmarkSetupRefusal.line("rate_control_unknown", "requested" to spec.rateMode))
        check(spec.outputDirectory.isDirectory || spec.outputDirectory.mkdirs()) { "Cannot create ${spec.outputDirectory}" }
        val ivf = File(spec.outputDirectory, "${spec.caseName}.ivf")
        val frameMs = ArrayList<Double>()
        var bytes = 0L
        var keyFrames = 0
        var frames = 0
        // Frames between key-frame requests: 30 fps for 2 s gives 60, so frames 0, 60 and 120 ask
        // for one. The floor of 1 keeps the modulo from dividing by zero when the interval is 0.
        val keyInterval = (spec.fps * spec.keyFrameIntervalSeconds).coerceAtLeast(1)
        // Set inside the use block so the report can name the encoder after it has closed.
        val encoderName: String
        open(spec, rateControl, frameBytes).use { encoder ->
            encoderName = encoder.name
            TraceIvfWriter(ivf, encoder.ivfCodecId, spec.width, spec.height, spec.fps).use { writer ->
                fun write(packets: List<NativeAomPacket>) = packets.forEach { packet ->
                    writer.writeFrame(packet.bytes, (packet.presentationTimeUs * spec.fps + 500_000L) / 1_000_000L)
                    // Counts config bytes put in front of a frame too.
                    bytes += packet.bytes.size
                    if (packet.keyFrame) keyFrames++
                }
                spec.inputFile.inputStream().buffered().use { input ->
                    val frame = ByteArray(frameBytes)
                    // Stops at the requested count or at the first short read, so a partial last
                    // frame is never encoded.
                    while (frames < spec.frames && readFrame(input, frame)) {
                        val started = System.nanoTime()
                        // Frame 3 at 30 fps gets 100,000 µs.
                        val packets = encoder.encode(frame, frames * 1_000_000L / spec.fps, frames % keyInterval == 0)
                        // The time covers encode plus its immediate drain, not the IVF write; the
                        // final flush is not timed.
                        frameMs += (System.nanoTime() - started) / 1e6
                        write(packets)
                        frames++
                    }
                }
                write(encoder.flush())
            }
        }
        // Duration comes from frames fed in, not from packets out.
        val seconds = frames.toDouble() / spec.fps
        val totalMs = frameMs.sum()
        // achieved_kbps is bytes × 8 / seconds / 1000: 250,000 bytes over 10 s is 200. encode_fps
        // is frames × 1000 / total ms.
        val rows = listOf(
            "case" to spec.caseName,
            "codec" to spec.codec,
            "encoder" to encoderName,
            "input" to spec.inputFile.name,
            "size" to "${spec.width}x${spec.height}",
            "fps" to spec.fps,
            "frames" to frames,
            "target_kbps" to spec.bitrateKbps,
            "rate_control" to rateControl.name,
            "complexity" to spec.complexity,
            "bytes" to bytes,
            "achieved_kbps" to fixed(if (seconds > 0) bytes * 8 / seconds / 1000 else 0.0),
            "keyframes" to keyFrames,
            "encode_ms" to fixed(totalMs),
            "encode_fps" to fixed(if (totalMs > 0) frames * 1000 / totalMs else 0.0),
            "frame_ms_mean" to fixed(if (frames > 0) totalMs / frames else 0.0),
            "frame_ms_p95" to fixed(EncoderBenchMeter.percentile(frameMs, 0.95) ?: 0.0),
            "output" to ivf.name,
        )
        Log.i(TAG, "BENCHMARK offline_encoder: " + rows.joinToString(" | ") { "${it.first}=${it.second}" })
        // The report sits beside the IVF as caseName.txt, one key=value line per row.
        return File(spec.outputDirectory, "${spec.caseName}.txt").apply {
            writeText(rows.joinToString("\n", postfix = "\n") { "${it.first}=${it.second}" })
        }
    }

    private fun open(spec: EncoderFileBenchmarkSpec, rateControl: EncoderRateControl, frameBytes: Int): FileEncoder {
        // By default the processor count clamped to 1..4: eight cores give 4 threads.
        val threads = spec.nativeThreads ?: Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
        val variable = rateControl == EncoderRateControl.VBR
        val drop = rateControl == EncoderRateControl.CBR_FD
        val bitrate = spec.bitrateKbps * 1000
        // The MIME type is resolved for every codec first, so an unknown codec is refused even
        // before a native encoder is considered.
        val mime = when (spec.codec.lowercase(Locale.ROOT)) {
            "av1" -> MediaFormat.MIMETYPE_VIDEO_AV1
            "vp9", "libvpx" -> MediaFormat.MIMETYPE_VIDEO_VP9
            "hevc", "h265" -> MediaFormat.MIMETYPE_VIDEO_HEVC
            "avc", "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
            else -> throw IllegalArgumentException(BenchmarkSetupRefusal.codecRefusalLine(spec.codec))
        }
        // Only an unnamed "av1" or "libvpx" needs the native library.
        val native = spec.codecName == null && spec.codec.lowercase(Locale.ROOT) in setOf("av1", "libvpx")
        // Both native encoders live in the one library that NativeAomBridge loads.
        if (native) NativeAomBridge.loadError?.let { throw IllegalStateException("Native encoders unavailable: ${it.message}") }
        // A named codec is always MediaCodec's; plain "vp9" is a MediaCodec VP9, as elsewhere in the bench.
        return when {
            // A codec name sends even "av1" or "libvpx" to MediaCodec.
            spec.codecName != null -> MediaCodecFileEncoder(spec, mime, rateControl)
            spec.codec.equals("av1", ignoreCase = true) -> NativeFileEncoder(
                NativeAomEncoder(spec.width, spec.height, spec.fps, bitrate, spec.complexity, threads, variable, drop, spec.nativeTuning),
                "libaom ${NativeAomBridge.nativeVersion()}", 3, frameBytes,
            )
            spec.codec.equals("libvpx", ignoreCase = true) -> NativeFileEncoder(
                NativeVpxEncoder(spec.width, spec.height, spec.fps, bitrate, spec.complexity, threads, variable, drop, spec.vpxTuning),
                "libvpx ${NativeVpxBridge.nativeVersion()}", 2, frameBytes,
            )
            else -> MediaCodecFileEncoder(spec, mime, rateControl)
        }
    }

    /** Fills [frame] from [input]; false at the end of the input, a partial last frame included. */
    private fun readFrame(input: InputStream, frame: ByteArray): Boolean {
        // read may return fewer bytes than asked, so the loop keeps reading until the frame is
        // full or the stream ends.
        var read = 0
        while (read < frame.size) {
            val n = input.read(frame, read, frame.size - read)
            if (n < 0) return false
            read += n
        }
        return true
    }

    /**
     * Locale.US keeps a decimal point whatever the device locale: 3.14159 becomes "3.14".
     */
    private fun fixed(value: Double): String = "%.2f".format(Locale.US, value)
}
