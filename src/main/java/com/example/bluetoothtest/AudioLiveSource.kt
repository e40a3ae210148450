package com.example.bluetoothtest

import android.os.SystemClock
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The Android-side producer of a CLIENT ORIGIN audio stream. One source drives
 * one stream: it encodes Opus frames, applies the batch amortization (one
 * record per `framesPerRecord` frames), signs each record, forwards the codec
 * configuration as a signed record, attaches to / detaches from a [AudioLiveSink]
 * across connection changes, and handles microphone mute/unmute.
 */
class AudioLiveSource private constructor(
    val sendConfig: AudioLiveSendConfig,
    private val useNative: Boolean,
    private val debugReferenceFile: File?,
    private val onLevel: (Float) -> Unit,
    private val onError: (String) -> Unit,
    private val encoderFactory: AudioLiveEncoderFactory,
    private val nowUs: () -> Long,
) : Closeable {

    // All capture-state mutation happens under this object's monitor, so the
    // encoder callbacks never interleave with stop().
    // After stop() the source is inert: an async start chain that finished after
    // teardown must not open a capture nothing will ever close.
    private var stopped = false
    // Read from other threads outside the monitor.
    @Volatile private var mutedWhileIdle = false
    private var broadcaster: AudioLiveSink? = null
    private var encoder: AudioLiveEncoderPort? = null
    private var batcher: AudioLiveBatcher? = null
    // Codec configuration learned at start; its signed record is re-sent on
    // every attach.
    private var signedConfig: ByteArray? = null
    private var lastConfigRecord: AudioLiveSignedRecord? = null
    /** True while the stream is deliberately paused; unchanged by transport
     *  changes, which move the capture between sinks instead. */
    private var userPaused = false

    val preset: Int get() = sendConfig.preset
    /**
     * This reports the requested mute even when no capture is running.
     */
    val muted: Boolean get() = mutedWhileIdle

    /** Bind the transport and bring the capture up. If the capture cannot start,
     *  the reason is reported through fail(). */
    @Synchronized
    fun attach(target: AudioLiveSink) {
        if (stopped) return
        broadcaster = target
        // Forward the learned configuration first so a reconnect carries it
        // before any audio.
        lastConfigRecord?.let { target.sendAudioLiveRecord(it) }
        if (!userPaused && encoder == null) {
            // The start is logged as "start" only when no configuration record was ever learned.
            // Otherwise it is logged as "resume".
            runCatching { startCapture(initial = lastConfigRecord == null) }
                .onFailure { fail(it.message ?: it.javaClass.simpleName, cause = it) }
        }
    }

    /** Tear the capture down but leave the source attachable. The batcher is
     *  flushed and the encoder closed. */
    fun detach() {
        // With no sink, resume() will not restart the capture until the next attach. The sink is
        // cleared with the capture, so an attach in between can't find the old capture.
        releaseCapture { broadcaster = null }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun startCapture(initial: Boolean) {
        if (stopped) return // inert after teardown: never open a microphone nothing will close
        val target = checkNotNull(broadcaster)
        // The sink is captured at start, so a batch flushed on detach or pause still goes to the
        // sink this capture started on, not to whichever sink is attached later.
        val newBatcher = AudioLiveBatcher(sendConfig.framesPerRecord) { flags, pts, body ->
            val record = sendConfig.signer.sign(flags, pts, body)
            if (AudioLiveTunables.unitDigests) {
                // One digest line per record, keyed by the record's sequence number.
                val sequence = ByteBuffer.wrap(record.payload, 0, 4).int.toLong() and 0xffffffffL
                AudioLiveLog.info(
                    AudioLiveDigest.line(
                        "tx", sendConfig.signer.streamId.toString().take(8),
                        sequence, pts, AudioLiveDigest.unitsOf(flags, pts, body),
                    ),
                )
            }
            target.sendAudioLiveRecord(record)
        }
        newBatcher.anchor(nowUs())
        // A mute issued while no capture existed still applies to the new batcher.
        if (mutedWhileIdle) newBatcher.mute()
        batcher = newBatcher
        val started = encoderFactory.create(
            preset = preset,
            preferNative = useNative,
            onConfig = { config -> onConfiguration(config) },
            onFrame = { frame -> onEncodedFrame(newBatcher, frame) },
            onLevel = { level -> if (!newBatcher.muted) onLevel(level) else onLevel(0f) },
            onError = { message -> fail(message) },
            debugReferenceFile = debugReferenceFile,
        )
        encoder = started
        try {
            // Clear the encoder and batcher before rethrowing so a later release
            // never closes a half-initialized capture.
            started.start()
        } catch (error: Exception) {
            encoder = null
            batcher = null
            throw error
        }
        AudioLiveLog.info(
            "BENCHMARK audio_live_source: event=${if (initial) "start" else "resume"} | " +
                "preset=$preset | kbps=${sendConfig.kbps} | frames=${sendConfig.framesPerRecord} | " +
                "encoder=${started.encoderName} | ageBound=${sendConfig.ageBound} | " +
                "maxChildren=${sendConfig.maxChildren}",
        )
    }

    private fun onConfiguration(config: ByteArray) {
        // With no sink the configuration is dropped and not remembered, so the same bytes are
        // signed again once a sink exists.
        val target = broadcaster ?: return
        synchronized(this) {
            if (signedConfig?.contentEquals(config) == true) return // same configuration, nothing new to say
            if (!AudioLiveOpus.isMonoConfig(config)) {
                // A configuration this stream cannot carry is caught here, at capture.
                fail("The Opus encoder produced a configuration this stream cannot carry.", log = true)
                return
            }
            // The configuration is copied, so a later change to the caller's array cannot affect
            // the duplicate check.
            signedConfig = config.copyOf()
        }
        // Flag 9 marks the codec configuration record.
        val record = sendConfig.signer.sign(9, 0L, config)
        synchronized(this) {
            // This record is replayed first on every attach.
            lastConfigRecord = record
        }
        target.sendAudioLiveRecord(record)
    }

    private fun onEncodedFrame(batcher: AudioLiveBatcher, frame: ByteArray) {
        // An invalid packet ends the source through fail and is never batched.
        if (!AudioLiveOpus.isSingle20msMonoFrame(frame)) {
            // Multi-frame or stereo Opus packets are rejected at capture, with
            // the actual first byte in the message.
            fail(
                "The Opus encoder produced a packet that is not one 20 ms mono frame (first byte ${frame.firstOrNull()}).",
                log = true,
            )
            return
        }
        batcher.add(frame)
    }

    /** Microphone off: the batcher is muted and no audio record reaches the
     *  stream. */
    @Synchronized
    fun mute() {
        mutedWhileIdle = true
        batcher?.mute()
        // Captured-but-unsent audio queued at the transport is discarded.
        val dropped = broadcaster?.discardQueuedAudio() ?: 0
        AudioLiveLog.info("BENCHMARK audio_live_source: event=mute | discardedQueuedRecords=$dropped")
    }

    @Synchronized
    fun unmute() {
        mutedWhileIdle = false
        batcher?.unmute()
        AudioLiveLog.info("BENCHMARK audio_live_source: event=unmute")
    }

    /** Deliberate pause: the capture stops until resume(); the transport stays
     *  attached. */
    fun pause() {
        // The pause is recorded before release, so an attach arriving in between does not restart
        // the capture.
        synchronized(this) { userPaused = true }
        releaseCapture()
        AudioLiveLog.info("BENCHMARK audio_live_source: event=pause")
    }

    fun resume() {
        synchronized(this) {
            userPaused = false
            // Resuming while detached only clears the pause. The next attach starts the capture.
            if (stopped || broadcaster == null || encoder != null) return
            runCatching { startCapture(initial = false) }
                .onFailure { fail(it.message ?: it.javaClass.simpleName, cause = it) }
        }
    }

    /** Flush-and-drop the capture without ending the logical stream: the source
     *  stays attachable, so a later attach starts a fresh capture. [alsoUnderLock]
     *  runs in the critical section that clears the capture (detach, stop). */
    private fun releaseCapture(alsoUnderLock: () -> Unit = {}) {
        // The fields are cleared under the monitor and the old pair is flushed and closed after
        // leaving it, so the final batch record and the encoder close run without holding the
        // lock, and a later start sees no capture and builds a fresh one.
        val (b, e) = synchronized(this) {
            alsoUnderLock()
            val captured = batcher to encoder
            batcher = null
            encoder = null
            captured
        }
        b?.flush()
        e?.close()
        onLevel(0f)
    }

    /** The Service reports whether it entered the microphone foreground type;
     *  the policy decides whether the broadcast must stop. */
    fun onMicrophoneServiceChanged(holdsMicrophoneType: Boolean) {
        if (AudioLiveMicrophonePolicy.mustStop(holdsMicrophoneType)) {
            fail("Audio broadcast stopped: Android did not allow background microphone use. Open the app and start again.", log = true)
        }
    }

    private fun fail(message: String, log: Boolean = false, cause: Throwable? = null) {
        // Only failures flagged for logging, or carrying a caught cause, are
        // recorded as failures; the rest are reported to the UI only.
        if (log || cause != null) com.example.bluetoothtest.AudioLiveLog.failure("source", cause, message)
        // Only the first failure after start reaches onError and the error log line. Later
        // failures, and any failure after stop(), are still recorded above when they are flagged
        // or carry a cause.
        synchronized(this) {
            if (stopped) return
            stopped = true
        }
        // The message is cut to 120 characters for the log line only. onError receives it whole.
        AudioLiveLog.info("BENCHMARK audio_live_source: event=error | message=${message.take(120)}")
        onError(message)
    }

    fun stop() {
        // The flag is set in the same critical section that clears the capture, so a
        // startCapture that is waiting for the monitor sees it and opens nothing.
        // Flush-on-source-end: a pending partial batch leaves as one final
        // (short) record.
        releaseCapture { stopped = true }
    }

    override fun close() = stop()

    companion object {
        /**
         * Build a source for [chosenPreset]. The effective preset comes from the
         * shared [AudioLiveTunables].
         */
        @Throws(IOException::class)
        fun prepare(
            chosenPreset: Int,
            onLevel: (Float) -> Unit,
            onError: (String) -> Unit,
            debugReferenceFile: File? = null,
        ): AudioLiveSource {
            // The preset actually used can differ from chosenPreset.
            val preset = AudioLiveTunables.effectivePreset(chosenPreset)
            val keyStore = AndroidNodeIdentityStore()
            val identity = keyStore.getOrCreate()
            val signer = AudioLiveSigner(
                identity = identity,
                streamId = UUID.randomUUID(),
                preset = preset,
            )
            val config = AudioLiveSendConfig(
                signer = signer,
                framesPerRecord = AudioLiveTunables.batchFrames,
                ageBound = AudioLiveTunables.ageBound,
                maxChildren = AudioLiveTunables.maxChildren,
            )
            return AudioLiveSource(
                sendConfig = config,
                useNative = AudioLiveTunables.nativeOpus,
                debugReferenceFile = debugReferenceFile,
                onLevel = onLevel,
                onError = onError,
                encoderFactory = AudioLiveEncoderFactory.DEFAULT,
                nowUs = { SystemClock.elapsedRealtimeNanos() / 1000L },
            )
        }

        /** Test seam: a source over an injected encoder factory and an
         *  injected monotonic clock. */
        internal fun forTest(
            sendConfig: AudioLiveSendConfig,
            encoderFactory: AudioLiveEncoderFactory,
            onLevel: (Float) -> Unit = {},
            onError: (String) -> Unit = {},
            nowUs: () -> Long = { System.nanoTime() / 1000L },
        ): AudioLiveSource = AudioLiveSource(
            sendConfig, useNative = false, debugReferenceFile = null,
            onLevel = onLevel, onError = onError,
            encoderFactory = encoderFactory, nowUs = nowUs,
        )
    }
}
