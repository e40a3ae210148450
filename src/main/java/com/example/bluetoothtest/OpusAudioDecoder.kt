package com.example.bluetoothtest

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * A null encoding is accepted the same way as an explicit 16-bit PCM encoding.
 */
fun isTraceablePcmFormat(
    sampleRate: Int,
    channelCount: Int,
    pcmEncoding: Int?,
): Boolean = sampleRate == 48_000 &&
    channelCount == 1 && (pcmEncoding == null || pcmEncoding == AudioFormat.ENCODING_PCM_16BIT)

/**
 * Decodes a private call's Opus audio and plays it on a voice-communication [AudioTrack] at the
 * times [playoutClock] sets for each packet.
 *
 * The codec is the platform's Opus [MediaCodec], or libopus through [NativeOpusBridge] when the
 * call asks for the native codec ([DebugTunables.callNativeOpus]) or MediaCodec has no Opus
 * decoder. [codecConfig] holds the sender's configuration packets: a plain OpusHead or the
 * Codec2 block [NativeOpusConfig.codec2Block] builds.
 *
 * [offer] never blocks: packets wait in a queue sized for the profile's deepest hold, and the
 * oldest is dropped when it is full ([droppedPackets]). A failure on the playout thread is thrown
 * from the next [offer].
 *
 * @param holdResourcesForExpectedVideo leave the hardware codecs to the video decoder the call
 *   expects by taking a software Opus decoder when one is listed.
 * @param continuousConceal fill gaps in the packet sequence with concealed audio (libopus PLC
 *   and FEC, silence from MediaCodec) instead of letting the track run dry.
 */
internal class OpusAudioDecoder(
    header: StreamProtocol.Header,
    codecConfig: List<ByteArray>,
    playbackDelayProfile: PlaybackDelayProfile,
    private val playoutClock: MediaPlayoutClock,
    holdResourcesForExpectedVideo: Boolean = false,
    debugTraceContext: Context? = null,
    debugTraceSession: String? = null,
    private val continuousConceal: Boolean = false,
) : Closeable {
    private val sampleRate = header.audioSampleRate
    private val channels = header.audioChannelCount
    private val frameUs = StreamProtocol.AUDIO_PACKET_DURATION_MS * 1_000L
    private val frameSamples = sampleRate * StreamProtocol.AUDIO_PACKET_DURATION_MS / 1_000
    private val bytesPerSample = 2 * channels
    private val dropped = AtomicLong()
    private val queue = ArrayBlockingQueue<StreamProtocol.Packet>(
        ((playbackDelayProfile.adaptiveMaxDelayMs + QUEUE_HEADROOM_MS) / StreamProtocol.AUDIO_PACKET_DURATION_MS)
            .toInt(),
    )
    private val codec: Codec
    private val track: AudioTrack
    private val trace = DebugAudioTrace.startIfRequested(debugTraceContext, debugTraceSession, "receiver")
    @Volatile private var closed = false
    @Volatile private var failure: Throwable? = null
    private var expectedPtsUs: Long? = null
    private val worker: Thread

    /** Packets dropped because playout fell behind or the codec had no input buffer free. */
    val droppedPackets: Long get() = dropped.get()

    init {
        codec = try {
            require(header.audioCodecId == StreamProtocol.AUDIO_CODEC_OPUS) { "Call audio is not Opus" }
            val opusHead = requireNotNull(codecConfig.firstNotNullOfOrNull(::opusHeadOf)) {
                "Call audio arrived without its Opus header"
            }
            openCodec(opusHead, holdResourcesForExpectedVideo)
        } catch (error: Exception) {
            trace?.close()
            throw error
        }
        track = try {
            openTrack()
        } catch (error: Exception) {
            codec.close()
            trace?.close()
            throw error
        }
        if (trace != null && !isTraceablePcmFormat(sampleRate, channels, codec.pcmEncoding)) {
            trace.invalidate("format=$sampleRate/$channels")
        }
        worker = thread(name = "CallAudioPlayout") { playLoop() }
    }

    /** Queues one Opus access unit for decoding and playout. */
    fun offer(packet: StreamProtocol.Packet) {
        failure?.let { throw IllegalStateException("Call audio playout failed", it) }
        check(!closed) { "Call audio decoder is closed" }
        // Audio that waited longer than the deepest hold is worth less than the newest packet.
        while (!queue.offer(packet)) {
            if (queue.poll() != null) dropped.incrementAndGet()
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // pause() releases a write blocked in the track, so the worker can see the close.
        runCatching { track.pause() }
        worker.interrupt()
        runCatching { worker.join(WORKER_JOIN_MS) }
        runCatching { track.flush() }
        track.release()
        codec.close()
        trace?.close()
    }

    private fun playLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        try {
            while (!closed) {
                play(queue.poll(POLL_MS, TimeUnit.MILLISECONDS) ?: continue)
            }
        } catch (_: InterruptedException) {
            // close() interrupts the wait.
        } catch (error: Exception) {
            if (!closed) failure = error
        }
    }

    private fun play(packet: StreamProtocol.Packet) {
        val ptsUs = packet.presentationTimeUs
        if (continuousConceal) {
            val plan = OpusGapConcealment.plan(expectedPtsUs, ptsUs, frameUs, codec.hasFec(packet.payload))
            repeat(plan.concealFrames) { index ->
                val fecFrom = if (plan.fecForLast && index == plan.concealFrames - 1) packet.payload else null
                write(codec.conceal(frameSamples, fecFrom), plan.firstConcealPtsUs + index * frameUs)
            }
        }
        val pcm = codec.decode(packet.payload, ptsUs) ?: run {
            dropped.incrementAndGet()
            return
        }
        expectedPtsUs = ptsUs + frameUs
        if (pcm.isEmpty() || skippedForRecovery(pcm, ptsUs)) return
        val waitNs = playoutClock.renderTimeNs(ptsUs) - System.nanoTime()
        if (waitNs > 0) TimeUnit.NANOSECONDS.sleep(waitNs)
        write(pcm, ptsUs)
    }

    /**
     * While the clock holds more delay than a burst of late audio needed, a quiet frame is left
     * out so what follows plays that much earlier; speech is always played.
     */
    private fun skippedForRecovery(pcm: ByteArray, ptsUs: Long): Boolean {
        if (!playoutClock.hasFastRecovery) return false
        val frameMs = pcm.size / bytesPerSample * 1_000L / sampleRate
        if (playoutClock.fastRecoveryPendingMs() < frameMs) return false
        if (peak(pcm) > QUIET_PEAK) {
            playoutClock.noteFastRecoverySpeech()
            return false
        }
        return playoutClock.consumeFastRecovery(frameMs, ptsUs + frameMs * 1_000L)
    }

    private fun write(pcm: ByteArray, ptsUs: Long) {
        var offset = 0
        while (offset < pcm.size && !closed) {
            val written = track.write(pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING)
            check(written >= 0) { "Call audio track write failed: $written" }
            if (written == 0) return
            offset += written
        }
        trace?.record(
            "played",
            ptsUs,
            pcm,
            count = offset - offset % 2,
            trackFrame = track.playbackHeadPosition.toLong(),
            trackNs = System.nanoTime(),
            trackUnderruns = track.underrunCount,
        )
    }

    private fun openTrack(): AudioTrack {
        val channelMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBytes = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            // The playout clock does the buffering; the track only smooths a few frames.
            .setBufferSizeInBytes(maxOf(minBytes, frameSamples * bytesPerSample * TRACK_FRAMES))
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
            .also { it.play() }
    }

    private fun openCodec(opusHead: ByteArray, softwareOnly: Boolean): Codec {
        val preSkip = NativeOpusConfig.preSkip(opusHead)
        val native = DebugTunables.callNativeOpus && NativeOpusBridge.available
        if (native) return NativeCodec(preSkip)
        return runCatching { MediaCodecOpus(opusHead, preSkip, softwareOnly) }.getOrElse { error ->
            // Without a platform Opus decoder libopus is the only way left.
            if (NativeOpusBridge.available) NativeCodec(preSkip) else throw error
        }
    }

    /** One Opus decoder behind the playout loop. */
    private interface Codec : Closeable {
        /** PCM encoding of the decoded audio, null when the codec does not say. */
        val pcmEncoding: Int?

        /** PCM of [payload]; empty while the codec fills its pipeline, null when it took nothing. */
        fun decode(payload: ByteArray, ptsUs: Long): ByteArray?

        /** PCM standing in for [samples] lost samples, recovered from [fecFrom]'s FEC when given. */
        fun conceal(samples: Int, fecFrom: ByteArray?): ByteArray

        fun hasFec(payload: ByteArray): Boolean
    }

    private inner class NativeCodec(preSkip: Int) : Codec {
        private val decoder = NativeOpusDecoder(sampleRate, channels)
        // Samples per channel of encoder lookahead still to be dropped from the start.
        private var skipSamples = (preSkip * sampleRate.toLong() / OPUS_RATE).toInt()
        override val pcmEncoding: Int? = null

        override fun decode(payload: ByteArray, ptsUs: Long): ByteArray {
            val pcm = decoder.decode(payload)
            val skipBytes = minOf(pcm.size, skipSamples * bytesPerSample)
            skipSamples -= skipBytes / bytesPerSample
            return if (skipBytes == 0) pcm else pcm.copyOfRange(skipBytes, pcm.size)
        }

        override fun conceal(samples: Int, fecFrom: ByteArray?): ByteArray =
            if (fecFrom != null) decoder.recoverFromFec(fecFrom, samples) else decoder.conceal(samples)

        override fun hasFec(payload: ByteArray): Boolean = decoder.packetHasFec(payload)

        override fun close() = decoder.close()
    }

    private inner class MediaCodecOpus(opusHead: ByteArray, preSkip: Int, softwareOnly: Boolean) : Codec {
        private val mediaCodec: MediaCodec
        private val info = MediaCodec.BufferInfo()
        override var pcmEncoding: Int? = null
            private set

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, channels).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(opusHead))
                // The codec delay and seek pre-roll, in nanoseconds, as the Opus decoder expects.
                setByteBuffer("csd-1", nanosBuffer(preSkip * 1_000_000_000L / OPUS_RATE))
                setByteBuffer("csd-2", nanosBuffer(SEEK_PRE_ROLL_NS))
            }
            val name = if (softwareOnly) softwareOpusDecoderName() else null
            mediaCodec = name?.let(MediaCodec::createByCodecName)
                ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            try {
                mediaCodec.configure(format, null, null, 0)
                mediaCodec.start()
            } catch (error: Exception) {
                mediaCodec.release()
                throw error
            }
        }

        override fun decode(payload: ByteArray, ptsUs: Long): ByteArray? {
            val index = mediaCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index < 0) return null
            val input = checkNotNull(mediaCodec.getInputBuffer(index))
            input.clear()
            input.put(payload)
            mediaCodec.queueInputBuffer(index, 0, payload.size, ptsUs, 0)
            val pcm = ByteArrayOutputStream()
            // The first wait gives this packet's output a moment; later passes take what is ready.
            var timeoutUs = OUTPUT_TIMEOUT_US
            while (true) {
                val out = mediaCodec.dequeueOutputBuffer(info, timeoutUs)
                timeoutUs = 0L
                when {
                    out >= 0 -> {
                        val buffer = checkNotNull(mediaCodec.getOutputBuffer(out))
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size).also(buffer::get)
                        mediaCodec.releaseOutputBuffer(out, false)
                        pcm.write(bytes)
                    }
                    out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val format = mediaCodec.outputFormat
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            pcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                    }
                    else -> return pcm.toByteArray()
                }
            }
        }

        // MediaCodec has no loss concealment of its own; silence keeps the timeline.
        override fun conceal(samples: Int, fecFrom: ByteArray?): ByteArray = ByteArray(samples * bytesPerSample)

        override fun hasFec(payload: ByteArray): Boolean = false

        override fun close() {
            runCatching { mediaCodec.stop() }
            mediaCodec.release()
        }
    }

    private companion object {
        const val OPUS_RATE = 48_000L
        const val SEEK_PRE_ROLL_NS = 80_000_000L
        const val QUEUE_HEADROOM_MS = 1_000L
        const val TRACK_FRAMES = 4
        const val POLL_MS = 100L
        const val WORKER_JOIN_MS = 1_000L
        const val INPUT_TIMEOUT_US = 10_000L
        const val OUTPUT_TIMEOUT_US = 5_000L
        /** Peak sample below which a frame counts as quiet enough to leave out. */
        const val QUIET_PEAK = 1_000

        /** The OpusHead a configuration packet carries: plain, or inside a Codec2 block. */
        fun opusHeadOf(config: ByteArray): ByteArray? {
            fun startsWith(tag: String) =
                config.size >= tag.length && String(config, 0, tag.length, Charsets.US_ASCII) == tag
            return when {
                startsWith("OpusHead") -> config
                startsWith("AOPUSHDR") && config.size >= 16 -> {
                    val length = ByteBuffer.wrap(config, 8, 8).order(ByteOrder.LITTLE_ENDIAN).long.toInt()
                    if (length in 1..config.size - 16) config.copyOfRange(16, 16 + length) else null
                }
                else -> null
            }
        }

        fun nanosBuffer(value: Long): ByteBuffer =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).apply { flip() }

        fun softwareOpusDecoderName(): String? =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                !info.isEncoder &&
                    info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_OPUS, ignoreCase = true) } &&
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        info.isSoftwareOnly
                    } else {
                        info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")
                    }
            }?.name

        /** The largest absolute 16-bit sample of [pcm]. */
        fun peak(pcm: ByteArray): Int {
            var peak = 0
            for (i in 0 until pcm.size - 1 step 2) {
                val sample = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
                peak = maxOf(peak, abs(sample))
            }
            return peak
        }
    }
}
