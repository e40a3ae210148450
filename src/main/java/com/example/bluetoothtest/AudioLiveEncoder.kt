/*
 * Captures mono 48 kHz 16-bit PCM in 20 ms frames and encodes it to Opus. The audio comes from the
 * microphone through AudioRecord or, in debug builds, from a paced reference file. Encoding uses
 * native libopus when requested and loadable, otherwise a platform MediaCodec encoder. start
 * claims the running flag, picks the encoder, starts the encoder thread and then the capture
 * thread; the two threads share only the bounded pcmFrames queue. Codec configuration goes out
 * through onConfig before any onFrame packet, a failing worker reports once through fail and
 * onError, and close hands stopping, joining and releasing to the shared audio command queue.
 */
package com.example.bluetoothtest

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport

/**
 * Callbacks run on worker threads: onLevel on the capture thread, onConfig and onFrame on the
 * encoder thread, and onError on whichever worker fails first.
 */
class AudioLiveEncoder(
    private val preset: Int,
    private val useNative: Boolean,
    private val onConfig: (ByteArray) -> Unit,
    private val onFrame: (ByteArray) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onError: (String) -> Unit,
    private val debugReferenceFile: File? = null,
) : AudioLiveEncoderPort {
    /**
     * Set only on the MediaCodec path; volatile because fail and the close task read it from other
     * threads.
     */
    @Volatile
    private var codec: MediaCodec? = null

    @Volatile
    private var recorder: AudioRecord? = null

    /**
     * The single lifecycle flag. start claims it with compareAndSet, fail uses getAndSet so only
     * the first failure reports, and every loop polls it to decide when to exit.
     */
    private val running = AtomicBoolean(false)

    @Volatile
    private var currentEncoderName: String = ""

    @Volatile
    private var nativeEncoder: NativeOpusEncoder? = null

    @Volatile
    private var captureWorker: Thread? = null

    @Volatile
    private var encoderWorker: Thread? = null

    private var referenceInput: ReferencePcmInput? = null

    /**
     * Target bitrate in kbps; both encoder paths multiply it by 1000 to get bits per second.
     */
    private val kbps = AudioLive.presetKbps(preset)

    /**
     * Holds at most 8 frames of 20 ms, so 160 ms of PCM can wait between capture and encoding.
     */
    private val pcmFrames = ArrayBlockingQueue<ByteArray>(PCM_QUEUE_CAPACITY)
    /**
     * Effects are kept so releaseResources can release them; they are not otherwise touched after
     * creation.
     */
    private val audioEffects = mutableListOf<AudioEffect>()
    /**
     * Filled by enableCaptureEffects and read only by the capture log in start.
     */
    private var effectDetail: String = ""

    override val encoderName: String get() = currentEncoderName

    @Throws(IOException::class)
    override fun start() {
        // Sits outside the try, so a second start throws without clearing the flag or releasing
        // the running instance's resources.
        check(running.compareAndSet(false, true)) { "The audio encoder is already running" }
        try {
            if (debugReferenceFile != null) {
                // Inside the try, so this failure clears running and releases anything built
                // before rethrowing.
                check(BuildConfig.DEBUG) { "Reference audio is debug-only" }
            }
            referenceInput = debugReferenceFile?.let(::ReferencePcmInput)
            // 原生 libopus 优先；null 时回退到 MediaCodec。
            val native = if (useNative) startNativeEncoder() else null
            nativeEncoder = native
            // A MediaCodec is created only when no native encoder was obtained, so exactly one of
            // native and mediaCodec is non-null here.
            val mediaCodec = if (native == null) startMediaCodecEncoder() else null
            Log.i("BluetoothVideo", AudioLiveCodecChoice.line(
                "encoder",
                if (native != null) "native" else "mediacodec",
                if (useNative) "native" else "mediacodec",
                encoderName,
                if (native == null && useNative) "native_unavailable" else null
            ))
            // The encoder thread starts before any capture thread, so frames always have a
            // consumer.
            encoderWorker = kotlin.concurrent.thread(name = "AudioLiveEncoder") {
                if (native != null) nativeEncodeLoop(native) else encodeLoop(checkNotNull(mediaCodec))
            }

            // 调试参考只替换采集端；编码路径不变。
            val reference = referenceInput
            if (reference != null) {
                captureWorker = kotlin.concurrent.thread(name = "AudioLiveReferenceCapture") {
                    referenceCaptureLoop(reference)
                }
                // The reference path returns here, skipping AudioRecord setup, the capture effects
                // and the capture log.
                return
            }

            // 单声道 48kHz 麦克风采集。
            val minBuffer = AudioRecord.getMinBufferSize(
                48_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // A non-null result is a problem message; error turns it into an exception that the
            // catch below handles.
            MinBufferCheck.captureProblem(minBuffer)?.let { error(it) }
            val audioSource = MediaRecorder.AudioSource.MIC
            // The buffer is the larger of the platform minimum and 8 frames of 1920 bytes, i.e. at
            // least 15360 bytes.
            val activeRecorder = AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(48_000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minBuffer, PCM_BYTES_PER_FRAME * PCM_QUEUE_CAPACITY))
                .build()
            require(activeRecorder.state == AudioRecord.STATE_INITIALIZED) {
                "Microphone could not be initialized"
            }
            // Stored before recording starts, so a failure in the steps below still lets
            // releaseResources stop and release it.
            recorder = activeRecorder

            // 请求平台 NS/AGC 效果并记录结果。
            val requestedEffects = enableCaptureEffects(activeRecorder.audioSessionId)
            // While this policy is inactive the effect state is blanked, so the log below prints
            // none-requested for effectState.
            if (!AudioSwitches.policyActive("audio-effect-default-state-logging")) {
                effectDetail = ""
            }
            activeRecorder.startRecording()
            // startRecording can return without recording, so the state is checked explicitly.
            require(activeRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "Microphone did not start recording"
            }
            Log.i(
                "BluetoothVideo",
                "BENCHMARK audio_live_capture: source=MIC | encoder=$encoderName | kbps=$kbps | preset=$preset" +
                        " | complexity=$OPUS_COMPLEXITY" +
                        " | effects=${requestedEffects.ifEmpty { "none-requested" }}" +
                        " | effectState=${effectDetail.ifEmpty { "none-requested" }}",
            )
            captureWorker = kotlin.concurrent.thread(name = "AudioLiveCapture") {
                captureLoop(activeRecorder)
            }
        } catch (error: Exception) {
            running.set(false)
            releaseResources()
            throw error
        }
    }

    // 本地 libopus 可加载且编码器创建成功才返回编码器；否则返回 null（调用方改用 MediaCodec）。
    private fun startNativeEncoder(): NativeOpusEncoder? {
        // A non-null load error means the native library is not usable, so the caller falls back
        // to MediaCodec.
        val loadErr = NativeOpusBridge.loadError
        if (loadErr != null) {
            Log.w("BluetoothVideo", "BENCHMARK audio_live_codec: role=encoder | impl=mediacodec | requested=native | reason=native_unavailable | error=${loadErr.message ?: loadErr.javaClass.simpleName}")
            return null
        }
        // Any exception from the constructor is logged below and turned into null, which also
        // selects the MediaCodec fallback.
        return runCatching {
            NativeOpusEncoder(
                48_000,
                1,
                kbps * 1000,
                OPUS_COMPLEXITY,
                NativeOpusSettings(
                    AudioLiveTunables.fec,
                    10,
                    AudioLiveTunables.dtx,
                ),
                // 2049 = OPUS_APPLICATION_AUDIO，2048 = OPUS_APPLICATION_VOIP
                if (preset == 3) 2049 else 2048,
            )
        }.onSuccess { enc ->
            currentEncoderName = "libopus ${NativeOpusBridge.nativeOpusVersion()}"
            // pre_skip is the encoder lookahead in samples, the same value later sent through
            // onConfig.
            Log.i("BluetoothVideo", "BENCHMARK audio_live_codec: role=encoder | impl=native | name=$encoderName" +
                " | application=${if (preset == 3) "audio" else "voip+speech"} | kbps=$kbps | vbr=constrained" +
                " | complexity=$OPUS_COMPLEXITY | frame_ms=20" +
                " | fec=${if (AudioLiveTunables.fec) "on" else "off"}" +
                " | dtx=${if (AudioLiveTunables.dtx) "on" else "off"}" +
                " | pre_skip=${enc.lookaheadSamples}")
        }.onFailure { error ->
            val msg = error.message ?: error.javaClass.simpleName
            Log.w("BluetoothVideo", "BENCHMARK audio_live_codec: role=encoder | impl=mediacodec | requested=native | reason=native_unavailable | error=$msg")
        }.getOrNull()
    }

    @Throws(IOException::class)
    private fun startMediaCodecEncoder(): MediaCodec {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            48_000,
            1,
        ).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000)
            setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            // One input buffer must hold a whole 20 ms frame of 1920 bytes.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_BYTES_PER_FRAME)
            setInteger(MediaFormat.KEY_COMPLEXITY, OPUS_COMPLEXITY)
        }
        // findEncoderForFormat returns null when no installed codec matches, which becomes an
        // error here.
        val name = MediaCodecList(MediaCodecList.ALL_CODECS)
            .findEncoderForFormat(format)
            ?: error("This phone has no Opus audio encoder")
        // Recorded before creation so the encoder name reported by start reflects the chosen
        // codec.
        currentEncoderName = name
        val createdCodec = MediaCodec.createByCodecName(name)
        createdCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        createdCodec.start()
        codec = createdCodec
        Log.i("BluetoothVideo", "BENCHMARK audio_live_codec: role=encoder | impl=mediacodec | name=$name" +
            " | kbps=$kbps | vbr=vbr | complexity=$OPUS_COMPLEXITY | frame_ms=20")
        return createdCodec
    }

    private fun referenceCaptureLoop(input: ReferencePcmInput) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        try {
            // next is an absolute deadline advanced by 20 ms per frame, so when the loop runs late
            // it emits frames back to back until it catches up instead of drifting.
            var next = System.nanoTime()
            while (running.get()) {
                val wait = next - System.nanoTime()
                // parkNanos can return early and running may have been cleared, so the loop
                // rechecks both before producing a frame.
                if (wait > 0) {
                    LockSupport.parkNanos(wait)
                    continue
                }
                val frame = ByteArray(PCM_BYTES_PER_FRAME)
                // Each iteration allocates a fresh array because the frame is handed to the queue
                // and owned by the encoder thread afterwards.
                input.readPacket(frame)
                offerPcm(frame)
                next += FRAME_NS
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            if (running.get()) fail(error)
        } finally {
            captureWorker = null
        }
    }

    private fun captureLoop(activeRecorder: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        try {
            while (running.get()) {
                val frame = ByteArray(PCM_BYTES_PER_FRAME)
                var offset = 0
                // A blocking read can still return fewer bytes than asked, so this loop keeps
                // reading until all 1920 bytes are filled or running is cleared.
                while (running.get() && offset < frame.size) {
                    val count = activeRecorder.read(frame, offset, frame.size - offset, AudioRecord.READ_BLOCKING)
                    // A negative count is an AudioRecord error code.
                    if (count < 0) error("Microphone read failed ($count)")
                    offset += count
                }
                // A frame left partial by shutdown is discarded instead of being encoded.
                if (offset == frame.size) offerPcm(frame)
            }
        } catch (error: Exception) {
            if (running.get()) fail(error)
        } finally {
            captureWorker = null
        }
    }

    private fun offerPcm(frame: ByteArray) {
        // The level is reported for every captured frame, including frames the queue later drops.
        onLevel(AudioLiveLevel.rms(frame))
        // 队列满时丢弃最旧帧，保留最新 PCM。
        if (pcmFrames.offer(frame)) return
        // When the queue is full the oldest frame is removed so the newest audio is kept.
        pcmFrames.poll()
        pcmFrames.offer(frame)
    }

    private fun nativeEncodeLoop(encoder: NativeOpusEncoder) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var packets = 0L
        var dtxSkipped = 0L
        try {
            // The configuration block is sent once, before the first packet, built from one
            // channel, the encoder lookahead and 48000 Hz.
            onConfig(NativeOpusConfig.codec2Block(1, encoder.lookaheadSamples, 48_000))
            while (running.get()) {
                // The 20 ms poll timeout bounds how long the loop can go without seeing running
                // cleared.
                val frame = pcmFrames.poll(ACTIVE_POLL_MS, TimeUnit.MILLISECONDS) ?: continue
                // 960 samples per channel is one 20 ms frame at 48 kHz.
                val payload = encoder.encode(frame, 960)
                // With DTX on, a packet of at most 2 bytes is treated as a silence packet, counted
                // and not forwarded.
                if (encoder.settings.dtx &&
                    payload.size <= DTX_SILENT_PACKET_BYTES
                ) {
                    dtxSkipped++
                } else if (payload.isNotEmpty()) {
                    onFrame(payload)
                    packets++
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            if (running.get()) fail(error)
        } finally {
            // Statistics are logged however the loop ends.
            Log.i("BluetoothVideo", "BENCHMARK audio_live_codec_stats: role=encoder | impl=native | packets=$packets | dtx_skipped=$dtxSkipped")
            encoderWorker = null
        }
    }

    private fun encodeLoop(activeCodec: MediaCodec) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var configSent = false
        // A frame the codec has not yet accepted stays here and is retried on the next pass
        // instead of polling a new one.
        var pending: ByteArray? = null
        // Presentation time advances 20000 µs per queued frame: 0, 20000, 40000, and so on.
        var inputTimeUs = 0L
        val bufferInfo = MediaCodec.BufferInfo()
        try {
            while (running.get()) {
                if (pending == null) {
                    pending = pcmFrames.poll(ACTIVE_POLL_MS, TimeUnit.MILLISECONDS)
                }
                pending?.let { frame ->
                    // 最多等待 2ms 取得输入缓冲；未取得时保留该帧下轮重试。
                    val input = activeCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
                    if (input >= 0) {
                        val buffer = activeCodec.getInputBuffer(input) ?: error("Required value was null.")
                        buffer.clear()
                        buffer.put(frame)
                        activeCodec.queueInputBuffer(input, 0, frame.size, inputTimeUs, 0)
                        inputTimeUs += FRAME_NS / 1_000
                        pending = null
                    }
                }

                while (running.get()) {
                    // A zero timeout drains every ready output buffer without blocking, then
                    // control returns to feeding input.
                    val output = activeCodec.dequeueOutputBuffer(bufferInfo, 0)
                    when {
                        output == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        // The configuration may arrive either here as csd-0 or as a buffer flagged
                        // CODEC_CONFIG; configSent ensures it is delivered once.
                        output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            if (!configSent) {
                                // duplicate lets the bytes be read without moving the position of
                                // the format's own buffer.
                                val csd = activeCodec.outputFormat.getByteBuffer("csd-0")
                                    ?.duplicate()
                                    ?: error("Opus encoder did not provide codec configuration")
                                onConfig(ByteArray(csd.remaining()).also(csd::get))
                                configSent = true
                            }
                        }
                        output >= 0 -> {
                            val buffer = activeCodec.getOutputBuffer(output) ?: error("Required value was null.")
                            // Position and limit restrict reading to the valid region the codec
                            // reported.
                            buffer.position(bufferInfo.offset)
                            buffer.limit(bufferInfo.offset + bufferInfo.size)
                            val bytes = ByteArray(bufferInfo.size).also(buffer::get)
                            // Kotlin's infix and binds tighter than !=, so this tests whether the
                            // config bit is set.
                            val config = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            if (config) {
                                if (!configSent) {
                                    onConfig(bytes)
                                    configSent = true
                                }
                            } else if (bytes.isNotEmpty()) {
                                // Throws if packet data comes before configuration; the catch then
                                // reports it through fail.
                                check(configSent) { "Opus audio arrived before codec configuration" }
                                onFrame(bytes)
                            }
                            // Every dequeued output buffer is returned to the codec, config or
                            // not.
                            activeCodec.releaseOutputBuffer(output, false)
                        }
                    }
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            if (running.get()) fail(error)
        } finally {
            encoderWorker = null
        }
    }

    private fun fail(error: Throwable) {
        // Only the first caller to clear running continues; later failures and failures after
        // close return here.
        if (!running.getAndSet(false)) return
        AudioLiveLog.failure("encoder:${Thread.currentThread().name}", error)
        // Stopping the recorder ends a blocked read, and the interrupts end blocked queue polls.
        runCatching { recorder?.stop() }
        captureWorker?.interrupt()
        encoderWorker?.interrupt()
        onError(error.message ?: error.javaClass.simpleName)
    }

    override fun close() {
        // 运行标志立即清除；停止、join 与释放交给共享音频队列执行。
        running.set(false)
        AudioCommandQueue.shared.offload("audio_live_encoder_close") {
            runCatching { recorder?.stop() }
            captureWorker?.interrupt()
            encoderWorker?.interrupt()
            // Each join waits at most one second.
            runCatching { captureWorker?.join(1_000) }
            runCatching { encoderWorker?.join(1_000) }
            // Frames left in the queue are dropped.
            pcmFrames.clear()
            releaseResources()
        }
    }

    /**
     * Synchronized because start's failure path and the close task can run it on different
     * threads; each step is wrapped so one failing release does not skip the rest.
     */
    @Synchronized
    private fun releaseResources() {
        audioEffects.forEach { runCatching { it.release() } }
        audioEffects.clear()
        runCatching { referenceInput?.close() }
        referenceInput = null
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { nativeEncoder?.close() }
        nativeEncoder = null
    }

    // Tries every capture effect (NS, AGC) on the session, even after an unavailable or failed one,
    // and returns a per-effect summary such as "ns:on,agc:unavailable".
    private fun enableCaptureEffects(audioSessionId: Int): String {
        val outcomes = mutableListOf<EffectOutcome>()
        addCaptureEffect(outcomes, "ns", NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(audioSessionId)
        }
        addCaptureEffect(outcomes, "agc", AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(audioSessionId)
        }
        // Stored for the capture log in start, alongside the summary returned below.
        effectDetail = AudioEffectProbe.detail(outcomes)
        return outcomes.joinToString(",") { result ->
            when {
                // Unavailable is reported before create-failed, and an effect whose final enabled
                // state is null or false is reported as off.
                !result.available -> "${result.name}:unavailable"
                !result.created -> "${result.name}:create-failed"
                else -> "${result.name}:${if (result.finalEnabled == true) "on" else "off"}"
            }
        }
    }

    private fun addCaptureEffect(
        outcomes: MutableList<EffectOutcome>,
        name: String,
        available: Boolean,
        create: () -> AudioEffect?,
    ) {
        // The probe returns an outcome and an optional handle; only a PlatformEffectHandle's
        // effect is kept for later release.
        val (result, handle) = AudioEffectProbe.enable(name, available) {
            create()?.let(::PlatformEffectHandle)
        }
        outcomes += result
        (handle as? PlatformEffectHandle)?.effect?.let(audioEffects::add)
    }

    companion object {
        private const val OPUS_COMPLEXITY = 10
        /**
         * One frame is 20 ms, expressed in nanoseconds.
         */
        private const val FRAME_NS = 20_000_000L
        private const val BYTES_PER_SAMPLE = 2
        // 48kHz 单声道 20ms：960 个 16 位采样。
        private const val PCM_BYTES_PER_FRAME = 960 * BYTES_PER_SAMPLE
        private const val PCM_QUEUE_CAPACITY = 8
        /**
         * Input buffers are waited for at most 2 ms per attempt.
         */
        private const val INPUT_TIMEOUT_US = 2_000L
        private const val ACTIVE_POLL_MS = 20L
        /**
         * Native packets up to this size are treated as DTX silence and dropped.
         */
        private const val DTX_SILENT_PACKET_BYTES = 2
    }
}
