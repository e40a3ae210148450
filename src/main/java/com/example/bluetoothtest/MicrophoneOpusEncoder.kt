/*
 * Captures mono 48 kHz PCM16 audio in 20 ms frames, either from an AudioRecord or from a debug
 * reference file, and turns it into Opus packets delivered through onPacket. A capture thread
 * fills 1920-byte frames and pushes them into a five-slot queue that drops its oldest frame when
 * full. An encoder thread drains that queue through either a platform MediaCodec or a native
 * libopus encoder, sending one codec-configuration packet (type 9) before audio packets (type 8).
 * The shared running flag gates both loops: start sets it once, fail clears it and reports a
 * single error, and close clears it and queues the full teardown. When the watchdog policy is on,
 * the capture loop also retries a failed start, rebuilds dead recorders, and may move to another
 * capture source after silence or blank input.
 */
package com.example.bluetoothtest

import android.content.Context
import android.hardware.SensorPrivacyManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioTimestamp
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread

/**
 * Captures one mono 48 kHz microphone stream and returns independent Opus packets.
 *
 * Silence (from the framework's client-silenced state, or blank samples) can move capture
 * to the next source of [CaptureSourceChain]; notices are reported through
 * [AudioCaptureHooks.onNotice] and [onStatus]. A failed first start is retried from the
 * capture thread when the watchdog policy is active.
 *
 * Benchmark override: [debugReferenceFile] replaces the microphone with a debug-only
 * PCM16 input validated against the video timeline. No AudioRecord or microphone effect
 * is created in that mode; packets still go through the same encoder.
 */
internal class MicrophoneOpusEncoder(
    private val onPacket: (Int, Long, ByteArray) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val communicationMode: Boolean = false,
    private val bitRate: Int = 32_000,
    private val debugReferenceFile: File? = null,
    private val debugReferenceVideoFrames: Long = 0L,
    private val debugReferenceVideoFps: Int = 0,
    private val debugReferenceClock: () -> RawReferenceClock? = { null },
    private val debugTraceContext: Context? = null,
    private val debugTraceSession: String? = null,
    private val hooks: AudioCaptureHooks = AudioCaptureHooks(),
) : Closeable {
    // Set only when the libopus path is active, and swapped by the complexity governor on the
    // encoder thread. It is volatile because releaseResources reads and closes it from another
    // thread.
    @Volatile
    private var nativeEncoder: NativeOpusEncoder? = null

    // The single run gate. compareAndSet in start blocks a second concurrent start, getAndSet in
    // fail lets only the first failure report, and both loops exit once it reads false.
    private val running = AtomicBoolean(false)
    // Holds at most PCM_QUEUE_CAPACITY frames, which is 100 ms at 20 ms per frame. Producers evict
    // the oldest frame when full, so the encoder falls behind by no more than that.
    private val pcmFrames = ArrayBlockingQueue<PcmFrame>(PCM_QUEUE_CAPACITY)

    // Cleared by the capture loop's finally block. fail and closeOnWorker interrupt and join
    // whatever thread is still stored here.
    @Volatile
    private var captureWorker: Thread? = null

    // Cleared by whichever encode loop runs when it ends, like captureWorker.
    @Volatile
    private var encoderWorker: Thread? = null

    // Replaced by switchSource on the capture thread. fail and closeOnWorker read it from other
    // threads to stop recording and unblock a pending read.
    @Volatile
    private var recorder: AudioRecord? = null
    // Null unless DebugAudioTrace.startIfRequested returned a trace. Both capture loops record
    // each input frame into it, and releaseResources closes it.
    private var debugAudioTrace: DebugAudioTrace? = null

    // Non-null only on the MediaCodec path. The encode loop uses its own reference, and this field
    // exists so releaseResources can stop and release the codec.
    @Volatile
    private var codec: MediaCodec? = null

    // Captured once at start() so rebuilds reuse the exact buffer configuration.
    private var captureBufferBytes: Int = 0

    // The source of the recorder now in use. CaptureSourceChain.next reads it to choose the next
    // fallback, and the capture-state logs read it for their labels.
    @Volatile
    private var captureSource: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION

    // Recording-configuration callback registered on the active recorder.
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    // The recorder the callback was registered on. It is kept separately so unregistering targets
    // that recorder even after the recorder field has moved on to a replacement.
    private var callbackRecorder: AudioRecord? = null

    // Null until the first recording-configuration callback for this session arrives. It is
    // written on the callback thread and read on the capture thread to classify silence.
    @Volatile
    private var clientSilenced: Boolean? = null

    // True when the framework or the client effect list for this session contains an AEC effect.
    // It stays null until the first callback and feeds the echo-risk check.
    @Volatile
    private var aecInFramework: Boolean? = null
    // Assigned only after the reference file passes its video-timeline check, so releaseResources
    // never sees a half-validated input.
    private var referenceInput: ReferencePcmInput? = null
    // Effects bound to the current recorder's audio session. They are released and cleared
    // whenever the recorder is replaced or resources are freed.
    private val audioEffects = mutableListOf<AudioEffect>()

    // Per-effect outcomes for the session; summarized for diagnostics.
    private var effectSummary: String = ""
    // Filled only when the default-state-logging policy is active. An empty value is logged as
    // none-requested.
    private var effectDetail: String = ""
    // One outcome per requested effect. checkEchoRisk looks up the "aec" entry, and switching to a
    // non-communication source clears the list.
    private val effectOutcomes = mutableListOf<EffectOutcome>()

    // Given the notice and the elapsed-realtime clock on each emitNotice call. A notice it refuses
    // is neither logged nor delivered.
    private val noticeLimiter = NoticeLimiter()

    // A single daemon thread, so recording-configuration callbacks run one at a time and cannot
    // keep the process alive. Only closeOnWorker shuts it down.
    private val callbackExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MicRecordingCallback").apply {
            // A daemon thread does not keep the JVM from exiting.
            isDaemon = true
        }
    }

    /** Runs [start] through the shared audio command queue, off the caller's thread.
     * [onResult] receives only startup setup failures; post-setup capture errors
     * continue through [onError]. */
    fun startOffMain(onResult: (Throwable?) -> Unit) {
        // result.exceptionOrNull() is null when start returned normally, so onResult(null) means
        // both threads were launched.
        AudioCommandQueue.shared.offloadForResult("mic_encoder_start", { start() }) { result ->
            onResult(result.exceptionOrNull())
        }
    }

    /** Like [startOffMain], but posts [start] and its result through
     * [AudioCommandQueue.postForResult]. */
    fun startQueued(onResult: (Throwable?) -> Unit) {
        // Uses the same task name as startOffMain, but goes through postForResult instead of
        // offloadForResult.
        AudioCommandQueue.shared.postForResult("mic_encoder_start", { start() }) { result ->
            onResult(result.exceptionOrNull())
        }
    }

    // The steps run in a fixed order: claim the run flag, build the format, pick and start an
    // encoder, open the optional trace, then start either the reference threads or a recorder and
    // its threads. Worker threads start only at the end, so any failure before that happens while
    // nothing else runs. The catch block clears running and releases every handle created so far
    // before rethrowing.
    fun start() {
        // This sits outside the try block, so a second start fails without releasing the resources
        // of the instance that is already running.
        check(running.compareAndSet(false, true)) { "Microphone encoder is already running" }
        // Requests 48 kHz mono Opus. KEY_MAX_INPUT_SIZE is one frame: 960 samples × 2 bytes = 1920
        // bytes, or 20 ms.
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            48_000,
            1,
        ).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
            )
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_BYTES_PER_FRAME)
            setInteger(MediaFormat.KEY_COMPLEXITY, OPUS_COMPLEXITY)
        }
        try {
            // In a release build a non-null reference file fails here, with nothing yet allocated.
            check(debugReferenceFile == null || BuildConfig.DEBUG) {
                "Reference audio is debug-only"
            }
            // The check runs inside apply, before the result is assigned. On failure the input
            // closes itself, because releaseResources would still see referenceInput as null.
            referenceInput = debugReferenceFile?.let {
                ReferencePcmInput(it).apply {
                    try {
                        requireVideoTimeline(debugReferenceVideoFrames, debugReferenceVideoFps)
                    } catch (error: Throwable) {
                        close()
                        throw error
                    }
                }
            }

            // Holds the started MediaCodec when that path wins. It is captured below, so the
            // encode lambda never reads the mutable codec field.
            var platformReadyEncoder: MediaCodec? = null
            var encoderName = ""
            // Native libopus is tried first only for communication mode with the callNativeOpus
            // tunable. startNativeEncoder returns null instead of throwing, which falls through to
            // MediaCodec.
            var activeNative = if (communicationMode && DebugTunables.callNativeOpus) {
                startNativeEncoder()
            } else null
            if (activeNative == null) {
                // runCatching turns a missing or failing platform encoder into a value here.
                // createMediaCodecOpusEncoder has already released a codec that failed to
                // configure or start.
                val created = runCatching { createMediaCodecOpusEncoder(format) }
                if (created.isSuccess) {
                    val (name, mediaCodec) = created.getOrThrow()
                    encoderName = name
                    platformReadyEncoder = mediaCodec
                    codec = mediaCodec
                    if (communicationMode) {
                        Log.i("BluetoothVideo", "BENCHMARK audio_codec: role=encoder | impl=mediacodec | " +
                            "requested=${if (DebugTunables.callNativeOpus) "native" else "mediacodec"} | " +
                            "name=$name | fec=off | plc=n/a | kbps=${bitRate / 1000}")
                    }
                } else {
                    // Native fallback applies only under its policy. When the policy is off or
                    // libopus is also unavailable, the original MediaCodec error propagates.
                    val failure = created.exceptionOrNull() ?: IllegalStateException("No Opus audio encoder")
                    activeNative = if (AudioSwitches.policyActive("opus-encoder-native-fallback")) {
                        startNativeEncoder(
                            requested = "mediacodec",
                            reason = "mediacodec_unavailable:${failure.message}",
                        )
                    } else null
                    if (activeNative == null) throw failure
                }
            }
            // Published before any thread starts, so releaseResources can close it if a later step
            // throws.
            nativeEncoder = activeNative
            // Immutable copies keep startEncoding bound to exactly the encoder chosen above.
            val nativeActive = activeNative
            val codecActive = platformReadyEncoder
            if (nativeActive != null) {
                // The native name includes the library version and is shown in the status and
                // capture logs.
                encoderName = "libopus ${NativeOpusBridge.nativeOpusVersion()}"
            }
            // Exactly one of nativeActive and codecActive is non-null at this point, so
            // checkNotNull never fires on the MediaCodec branch.
            val startEncoding: () -> Unit = {
                if (nativeActive != null) nativeEncodeLoop(nativeActive) else encodeLoop(checkNotNull(codecActive))
            }

            // Traced with the "sender" role. Each input frame is later recorded under
            // "reference_input" or "microphone_input".
            debugAudioTrace = DebugAudioTrace.startIfRequested(
                debugTraceContext,
                debugTraceSession,
                "sender",
            )

            // Reference mode returns before any AudioRecord, callback or effect is created. The
            // capture-source fields stay at their defaults.
            val reference = referenceInput
            if (reference != null) {
                onStatus(
                    "BENCHMARK reference audio: ${debugReferenceFile?.name}, " +
                        "${reference.sampleCount} samples, PCM16 mono 48000 Hz " +
                        "through $encoderName at ${bitRate / 1000} kbps; " +
                        "microphone/acoustics unmeasured",
                )
                // The reference capture thread paces reads by the clock instead of by blocking
                // reads.
                captureWorker = thread(name = "ReferencePcmCapture") { referenceCaptureLoop(reference) }
                encoderWorker = thread(name = "ReferenceOpusEncoder") {
                    startEncoding()
                }
                // Skips the microphone setup; both reference threads are already running.
                return
            }

            // This is the platform minimum for this format. It can be an error code, which
            // MinBufferCheck screens.
            val bufferBytes = AudioRecord.getMinBufferSize(
                48_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // error() throws IllegalStateException with the returned message, which the catch
            // below turns into a clean failure.
            MinBufferCheck.captureProblem(bufferBytes)?.let { error(it) }
            // The buffer holds at least four frames. For example, a 3840-byte minimum becomes
            // max(3840, 7680) = 7680 bytes, or 80 ms. switchSource rebuilds reuse this size.
            captureBufferBytes = maxOf(bufferBytes, PCM_BYTES_PER_FRAME * 4)

            // Capture always begins on the first source of the chain for this mode. Fallbacks step
            // forward from it.
            val initialSource = CaptureSourceChain.forMode(communicationMode).first()
            // Assigned to the fields only after building succeeds, since buildRecorder releases
            // and throws on failure.
            val initialRecorder = buildRecorder(initialSource)
            captureSource = initialSource
            recorder = initialRecorder
            // Registered before recording starts, so configuration changes from the start itself
            // reach the callback and set clientSilenced.
            registerRecordingCallback(initialRecorder)
            // Effects are attached to the session before startRecording.
            if (communicationMode) {
                enableCallAudioEffects(initialRecorder.audioSessionId)
            }

            // Attempt 1 does not stop the recorder first, and it logs only when it fails.
            val startedFirstAttempt = startRecordingOnce(initialRecorder, attempt = 1)
            val retryPolicyActive = AudioSwitches.policyActive("audio-capture-silence-watchdog")
            // A failed first attempt is fatal only without the watchdog policy. With the policy
            // on, the capture thread retries from attempt 2.
            check(startedFirstAttempt || retryPolicyActive) { "Microphone did not start recording" }

            // Deferred so the capture announcement is made only once recording is confirmed,
            // either here or after a successful retry in captureLoop.
            val announce: () -> Unit = { announceCapture(encoderName, codecActive) }
            if (startedFirstAttempt) {
                announce()
            }
            // retryStart is true only when attempt 1 failed, which sends the loop into
            // CaptureStartRetry before reading.
            captureWorker = thread(name = "MicrophoneCapture") {
                captureLoop(initialRecorder, retryStart = !startedFirstAttempt, announce = announce)
            }
            encoderWorker = thread(name = "MicrophoneOpusEncoder") {
                startEncoding()
            }
        } catch (error: Exception) {
            running.set(false)
            releaseResources()
            throw error
        }
    }

    /** Creates and starts the platform Opus encoder; returns its name and instance. */
    private fun createMediaCodecOpusEncoder(format: MediaFormat): Pair<String, MediaCodec> {
        // findEncoderForFormat returns null when no codec matches, and checkNotNull turns that
        // into an IllegalStateException with this message.
        val encoderName = checkNotNull(MediaCodecList(MediaCodecList.ALL_CODECS).findEncoderForFormat(format)) {
            "This phone has no Opus audio encoder"
        }
        val created = MediaCodec.createByCodecName(encoderName)
        try {
            // If configure or start throws, the codec is released before rethrowing, so the caller
            // never holds a half-started codec.
            created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            created.start()
        } catch (error: Exception) {
            runCatching { created.release() }
            throw error
        }
        return encoderName to created
    }

    /** Builds a mono PCM16 48 kHz recorder on [source]; releases it and throws when it
     * does not initialize. */
    private fun buildRecorder(source: Int): AudioRecord {
        // captureBufferBytes must already be set by start. Rebuilds after a fallback or dead
        // object use the same size.
        val built = AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(48_000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(captureBufferBytes)
            .build()
        // An uninitialized AudioRecord is released at once rather than returned.
        if (built.state == AudioRecord.STATE_INITIALIZED) return built
        runCatching { built.release() }
        throw IllegalStateException("Microphone could not be initialized")
    }

    /** One startRecording attempt; retries stop the recorder first. Returns whether it
     * is recording. */
    private fun startRecordingOnce(target: AudioRecord, attempt: Int): Boolean {
        // Every retry, including the attempt=2 start in switchSource, stops the recorder first.
        // The stop error is ignored because the recorder may not be recording.
        if (attempt > 1) {
            runCatching { target.stop() }
        }
        // A start can return without throwing and still not be recording, so success also requires
        // RECORDSTATE_RECORDING.
        val thrown = runCatching { target.startRecording() }.exceptionOrNull()
        val recording = thrown == null && target.recordingState == AudioRecord.RECORDSTATE_RECORDING
        // A quiet first success logs nothing. Retries and failures always log with their source
        // and error.
        if (attempt > 1 || !recording) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK audio_capture_start: attempt=$attempt | recording=$recording | " +
                    "source=${CaptureSourceChain.label(captureSource)} | " +
                    "error=${thrown?.let { "${it::class.java.simpleName}:${it.message}" } ?: "none"}",
            )
        }
        // Records the latest attempt number for announceCapture. After a source switch this is 2,
        // because switchSource passes attempt=2.
        startAttempts = attempt
        return recording
    }

    // Called at most once per start: directly from start, or from the capture thread after a retry
    // succeeds.
    private fun announceCapture(encoderName: String, mediaCodec: MediaCodec?) {
        onStatus(
            "Microphone audio: Opus mono at ${bitRate / 1000} kbps via $encoderName" +
                if (communicationMode) " with call echo control" else "",
        )
        // On the native path mediaCodec is null, so the complexity shown is the constant rather
        // than one read back from a codec.
        Log.i(
            "BluetoothVideo",
            "BENCHMARK audio_capture: source=${CaptureSourceChain.label(captureSource)} | " +
                "encoder=$encoderName | kbps=${bitRate / 1000} | " +
                "complexity=${mediaCodec?.let(::encoderComplexity) ?: OPUS_COMPLEXITY.toString()} | " +
                "effects=${effectSummary.ifEmpty { "none-requested" }} | " +
                "effectState=${effectDetail.ifEmpty { "none-requested" }} | " +
                "startAttempts=$startAttempts",
        )
    }

    // Written by whichever thread calls startRecordingOnce, which can be the start caller or the
    // capture thread.
    @Volatile
    private var startAttempts = 0

    // Installs the configuration callback for one recorder. Callbacks run on callbackExecutor and
    // update the silence and AEC fields the capture thread reads.
    private fun registerRecordingCallback(target: AudioRecord) {
        // Only one callback is kept at a time. The previous recorder's callback is removed first.
        unregisterRecordingCallback()
        // The session id is captured once, so the callback keeps matching this recorder's session.
        val sessionId = target.audioSessionId
        val callback = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                // The list covers other clients too. A change that does not include this session
                // leaves both fields untouched.
                val mine = configs.firstOrNull { it.clientAudioSessionId == sessionId } ?: return
                val silenced = mine.isClientSilenced
                // Either list may be null. AEC counts when it appears in the framework effects or
                // the client effects.
                val aecListed = (mine.effects.orEmpty() + mine.clientEffects.orEmpty())
                    .any { it.type == AudioEffect.EFFECT_TYPE_AEC }
                // Only transitions are logged. The first report shows "?" as the previous value,
                // for example ?->false.
                val previous = clientSilenced
                clientSilenced = silenced
                aecInFramework = aecListed
                if (previous != silenced) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK audio_capture_state: source=${CaptureSourceChain.label(captureSource)} | " +
                            "clientSilenced=${previous ?: "?"}->$silenced | aecInFramework=$aecListed",
                    )
                }
            }
        }
        // A failed registration is ignored. The fields stay null, so clientSilenced keeps its last
        // value and unregistering does nothing.
        val registered = runCatching { target.registerAudioRecordingCallback(callbackExecutor, callback) }
        if (registered.isSuccess) {
            recordingCallback = callback
            callbackRecorder = target
        }
    }

    // A no-op when nothing is registered. Errors from the platform call are swallowed, and the
    // fields are always cleared afterwards.
    private fun unregisterRecordingCallback() {
        val callback = recordingCallback ?: return
        runCatching { callbackRecorder?.unregisterAudioRecordingCallback(callback) }
        recordingCallback = null
        callbackRecorder = null
    }

    /** Whether the device offers a microphone privacy toggle (API 31+). */
    private fun micToggleSupported(): Boolean {
        // Any exception, a missing context or a missing service yields false, so a null answer
        // never reaches the caller.
        return runCatching {
            // SensorPrivacyManager sensor toggles need API 31. Earlier versions report no toggle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@runCatching false
            val app = hooks.context ?: return@runCatching false
            app.getSystemService(SensorPrivacyManager::class.java)
                ?.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE) ?: false
        }.getOrDefault(false)
    }

    // Runs on the capture thread. Both listener calls are wrapped, so a throwing listener cannot
    // end capture, and a rate-limited notice skips all three steps.
    private fun emitNotice(notice: AudioCaptureNotice) {
        if (!noticeLimiter.allow(notice, SystemClock.elapsedRealtime())) return
        Log.i("BluetoothVideo", "BENCHMARK audio_capture_notice: notice=${notice.name}")
        runCatching { hooks.onNotice(notice) }
        runCatching { onStatus(notice.text) }
    }

    /** Echo-risk hint for call capture: evaluated once, at the 50th captured frame. */
    private fun checkEchoRisk() {
        // Skips outside communication mode or without its policy. It is called once, when frames
        // equals ECHO_CHECK_FRAME.
        if (!communicationMode || !AudioSwitches.policyActive("audio-echo-risk-hint")) return
        // Null when no "aec" outcome exists, for example after a switch to a non-communication
        // source cleared the outcomes. Otherwise it is true only if the effect was created and
        // ended up enabled.
        val aecEnabledByApp = effectOutcomes.firstOrNull { it.name == "aec" }
            ?.let { it.created && it.finalEnabled == true }
        // A throwing route hook counts as not loudspeaker.
        val loudspeaker = runCatching { hooks.routeIsLoudspeaker() }.getOrDefault(false)
        // The first argument is true because this point is reached only in communication mode.
        val risk = EchoRisk.atRisk(true, aecEnabledByApp, aecInFramework, loudspeaker)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK audio_echo_risk: risk=$risk | aecEnabledByApp=${aecEnabledByApp ?: "?"} | " +
                "aecInFramework=${aecInFramework ?: "?"} | " +
                "loudspeaker=$loudspeaker",
        )
        if (risk) emitNotice(AudioCaptureNotice.ECHO_RISK)
    }

    // Handles a silence episode reported by the detector. It classifies the cause from the latest
    // clientSilenced, emits any notice, and returns the recorder the loop should read from next.
    private fun onCaptureSilence(current: AudioRecord): AudioRecord {
        val cause = SilenceClassifier.classify(clientSilenced)
        val toggle = micToggleSupported()
        val evidenceOnly = AudioSwitches.captureSilenceEvidence
        // A null notice means no notice yet; the log shows it as awaiting_evidence.
        val notice = SilenceClassifier.episodeNotice(cause, toggle, evidenceOnly)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK audio_capture_silence: cause=${cause.name} | " +
                "source=${CaptureSourceChain.label(captureSource)} | " +
                "clientSilenced=${clientSilenced ?: "?"} | micToggleSupported=$toggle | " +
                "sourceFallback=${AudioSwitches.captureSourceFallback} | " +
                "notice=${notice?.name ?: "awaiting_evidence"}",
        )
        notice?.let { emitNotice(it) }
        // In evidence-only mode the recorder is never changed here. Blank evidence may still move
        // it through onBlankConfirmed.
        return if (evidenceOnly) {
            current
        } else {
            relaxSource(current, cause, "digital_silence_2000ms")
        }
    }

    /** Confirmed blank capture: only a BLANK_CAPTURE cause notifies and may relax the
     * source. */
    private fun onBlankConfirmed(current: AudioRecord, verdict: BlankCaptureEvidence.Verdict, zeroMs: Long): AudioRecord {
        // The verdict alone is not enough. The cause, taken from clientSilenced, must also be
        // BLANK_CAPTURE for any action.
        val cause = SilenceClassifier.classify(clientSilenced)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK audio_capture_blank: evidence=${verdict.name.lowercase()} | zeroMs=$zeroMs | " +
                "cause=${cause.name} | source=${CaptureSourceChain.label(captureSource)} | " +
                "clientSilenced=${clientSilenced ?: "?"}",
        )
        if (cause != SilenceCause.BLANK_CAPTURE) return current
        emitNotice(AudioCaptureNotice.CAPTURE_SILENT)
        // The reason string carries the verdict and its length: a verdict named X with 1500 ms of
        // zeros gives "blank_x_1500ms".
        return relaxSource(current, cause, "blank_${verdict.name.lowercase()}_${zeroMs}ms")
    }

    /** Moves capture to the next source of the chain when the cause and policy allow it;
     * otherwise returns [current] unchanged. */
    private fun relaxSource(current: AudioRecord, cause: SilenceCause, reason: String): AudioRecord {
        // Three gates in order: the cause must allow a change, the source-fallback switch must be
        // on, and the chain must have a next source.
        if (!SilenceClassifier.mayChangeSource(cause)) return current
        if (!AudioSwitches.captureSourceFallback) return current
        // A null next source means the current one is the last in the chain, so capture stays
        // where it is.
        val next = CaptureSourceChain.next(communicationMode, captureSource) ?: return current
        // switchSource returns null only when the new recorder cannot be built. The old recorder
        // then keeps being used.
        return switchSource(current, next, reason) ?: current
    }

    // Builds the replacement first, and touches the old recorder only after that succeeds. Callers
    // pass either the next chain source or the current source (dead-object rebuilds).
    private fun switchSource(old: AudioRecord, source: Int, reason: String): AudioRecord? {
        // Taken before captureSource changes, so the failure log names the source that stays in
        // use.
        val requestedLabel = CaptureSourceChain.label(captureSource)
        val newRecorder = runCatching { buildRecorder(source) }.getOrElse { error ->
            // The old recorder stays in use when the new one cannot be built.
            Log.i(
                "BluetoothVideo",
                "BENCHMARK audio_capture_fallback: requested=$requestedLabel | " +
                    "effective=$requestedLabel | reason=$reason | failed=${error.message}",
            )
            return null
        }
        // The new recorder is published before the old one is stopped, so a concurrent fail or
        // close stops the one that will actually be read.
        recorder = newRecorder
        captureSource = source
        // The callback is removed from the old recorder before that recorder is released.
        unregisterRecordingCallback()
        // The effects belong to the old audio session and must not outlive it.
        audioEffects.forEach { runCatching { it.release() } }
        audioEffects.clear()
        runCatching { old.stop() }
        runCatching { old.release() }
        registerRecordingCallback(newRecorder)
        // Call effects are re-attached only for VOICE_COMMUNICATION in communication mode, and
        // that also resets effectOutcomes.
        if (communicationMode && source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            enableCallAudioEffects(newRecorder.audioSessionId)
        } else {
            // Call audio effects are only attached on the VOICE_COMMUNICATION source.
            effectSummary = "none-source-${CaptureSourceChain.label(source)}"
            effectDetail = ""
            effectOutcomes.clear()
        }
        // attempt=2 makes startRecordingOnce stop the new recorder first and always log the
        // result.
        val recording = startRecordingOnce(newRecorder, attempt = 2)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK audio_capture_fallback: requested=${CaptureSourceChain.label(CaptureSourceChain.forMode(communicationMode).first())} | " +
                "effective=${CaptureSourceChain.label(source)} | reason=$reason | recording=$recording | " +
                "effects=$effectSummary",
        )
        // No fallback notice is sent when the new recorder is not recording, or when a rebuild
        // lands back on the chain's first source.
        if (recording && source != CaptureSourceChain.forMode(communicationMode).first()) {
            emitNotice(AudioCaptureNotice.SOURCE_FALLBACK)
        }
        // The new recorder is returned even when it failed to start recording.
        return newRecorder
    }

    // Feeds reference PCM at the pace of the shared reference clock. Timestamps count samples from
    // the clock origin, and a lagging reader jumps forward to the sample the clock says is due.
    private fun referenceCaptureLoop(reference: ReferencePcmInput) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        try {
            var clock: RawReferenceClock? = null
            var nextSample = 0L
            var originUs = 0L
            var lastVideoOriginUs = 0L
            // Polls every millisecond until the clock exists or the encoder stops.
            while (running.get() && clock == null) {
                clock = debugReferenceClock()
                if (clock == null) Thread.sleep(1)
            }
            // When stopped before a clock appeared, the thread just ends.
            clock ?: return
            originUs = clock.ptsOriginUs
            Log.i(
                "BluetoothVideo",
                "BENCHMARK reference audio clock: origin_us=${originUs} " +
                    "monotonic_origin_ns=${clock.monotonicOriginNs}",
            )
            lastVideoOriginUs = originUs
            while (running.get()) {
                val observed = debugReferenceClock()
                // A changed video origin is only logged. originUs is never updated, so audio
                // timestamps stay on their first origin.
                if (observed != null && observed.ptsOriginUs != lastVideoOriginUs) {
                    lastVideoOriginUs = observed.ptsOriginUs
                    // Reference audio keeps its own origin; a new video origin is only logged.
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK reference audio independent video epoch: " +
                            "audio_origin_us=${originUs} " +
                            "video_origin_us=${lastVideoOriginUs}; A/V reference pairing requires an explicit phase mapping",
                    )
                }
                val monotonicNs = System.nanoTime()
                // When the clock has moved past nextSample, the skipped span is logged and the
                // file is sought forward, so audio never runs behind the clock.
                val dueSample = clock.duePacketSample(monotonicNs)
                if (dueSample > nextSample) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK reference audio input gap: first_sample=$nextSample " +
                            "end_sample=$dueSample origin_us=${originUs}",
                    )
                    nextSample = dueSample
                    reference.seekSample(nextSample)
                }
                // For example, nextSample = 960 gives originUs + 20,000 µs.
                val presentationTimeUs = originUs + 1_000_000L * nextSample / 48_000L
                // Parks for at most 20 ms at a time, so a stop or a clock change is noticed within
                // one frame.
                val waitNs = clock.packetDeadlineNs(nextSample) - monotonicNs
                if (waitNs > 0) {
                    LockSupport.parkNanos(minOf(waitNs, 20_000_000L))
                    continue
                }
                // A fresh array per frame, because a queued PcmFrame keeps a reference to it.
                val bytes = ByteArray(PCM_BYTES_PER_FRAME)
                reference.readPacket(bytes)
                debugAudioTrace?.record("reference_input", presentationTimeUs, bytes)
                val frame = PcmFrame(bytes, presentationTimeUs)
                // When full, the oldest frame is evicted and logged, then the offer is retried
                // once. A second rejection is logged and that frame is lost.
                if (!pcmFrames.offer(frame)) {
                    pcmFrames.poll()?.let {
                        Log.i(
                            "BluetoothVideo",
                            "BENCHMARK reference audio queue drop: " +
                                "dropped_pts_us=${it.presentationTimeUs}",
                        )
                    }
                    if (!pcmFrames.offer(frame)) {
                        Log.i(
                            "BluetoothVideo",
                            "BENCHMARK reference audio queue rejected: " +
                                "pts_us=$presentationTimeUs sample=$nextSample",
                        )
                    }
                }
                // Each loop sends one 960-sample frame, which is 20 ms at 48 kHz.
                nextSample += SAMPLES_PER_FRAME
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            // Errors after a stop are ignored, so close does not produce a spurious onError.
            if (running.get()) fail(error)
        } finally {
            captureWorker = null
        }
    }

    // Reads full 20 ms frames from the recorder, stamps them from the sample count, runs the
    // optional silence and blank watchdogs, and queues each frame. current can change mid-loop
    // through source fallback or dead-object rebuilds.
    private fun captureLoop(initialRecorder: AudioRecord, retryStart: Boolean, announce: () -> Unit) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var current = initialRecorder
        // Zero means no frame has been stamped yet.
        var firstFrameTimeUs = 0L
        var sampleCount = 0L
        val hardwareTimestamp = AudioTimestamp()
        var hardwareTimestampReported = false
        var hardwareTimestampAttempts = 0
        // The policy is read once per capture session, not per frame.
        val watchdogActive = AudioSwitches.policyActive("audio-capture-silence-watchdog")
        val silenceDetector = CaptureSilenceDetector(ACTIVE_POLL_MS)
        val blankEvidence = BlankCaptureEvidence(ACTIVE_POLL_MS)
        // Counts across the whole session and is not reset after a successful rebuild, so at most
        // MAX_DEAD_OBJECT_REBUILDS rebuilds happen per start.
        var deadObjectRebuilds = 0
        var frames = 0L
        try {
            // The first start attempt failed in start(); retry from attempt 2 here.
            if (retryStart) {
                // A null result means recording never started while running was still true.
                val started = CaptureStartRetry().runFrom(
                    2,
                    { running.get() },
                    { attempt -> startRecordingOnce(current, attempt) },
                )
                if (started != null) {
                    announce()
                } else {
                    // When the encoder is still running after the retries, this throws into fail
                    // and reaches onError. When it was stopped meanwhile, the loop ends quietly.
                    check(!running.get()) { "Microphone did not start recording after 3 attempts" }
                    return
                }
            }

            while (running.get()) {
                // A fresh array per frame, because queued frames keep their arrays.
                val bytes = ByteArray(PCM_BYTES_PER_FRAME)
                var offset = 0
                // A blocking read may return fewer bytes than asked, so reading repeats until the
                // frame is full or capture stops.
                while (running.get() && offset < PCM_BYTES_PER_FRAME) {
                    val read = current.read(bytes, offset, PCM_BYTES_PER_FRAME - offset, AudioRecord.READ_BLOCKING)
                    // A negative value is an AudioRecord error code rather than a byte count.
                    if (read < 0) {
                        // A dead recorder is rebuilt on the same source a bounded number of times.
                        if (read == AudioRecord.ERROR_DEAD_OBJECT &&
                            watchdogActive && running.get() &&
                            deadObjectRebuilds < MAX_DEAD_OBJECT_REBUILDS
                        ) {
                            // The rebuild uses the same source. The partial frame is discarded by
                            // resetting offset, and the silence detector restarts on the new
                            // recorder.
                            deadObjectRebuilds++
                            val rebuiltRecorder = switchSource(
                                current,
                                captureSource,
                                "dead_object_$deadObjectRebuilds",
                            )
                            if (rebuiltRecorder != null) {
                                current = rebuiltRecorder
                                offset = 0
                                silenceDetector.reset()
                                continue
                            }
                        }
                        // Any other error, or a dead object after the rebuild limit or without the
                        // watchdog, ends capture through fail.
                        throw IllegalStateException("Microphone read failed ($read)")
                    }
                    offset += read
                }
                // Only a stop can leave a partial frame. The outer loop then exits without queuing
                // it.
                if (offset != PCM_BYTES_PER_FRAME) continue

                if (firstFrameTimeUs == 0L) {
                    // Stamped one frame earlier than the moment the read completes, so the
                    // timestamp marks the frame's start. A read finishing at 10,000,000 µs gives
                    // 9,980,000 µs.
                    firstFrameTimeUs = SystemClock.elapsedRealtimeNanos() / 1_000L - FRAME_DURATION_US
                }
                // Timestamps follow the sample count from the first frame; the hardware
                // timestamp below is diagnostic only.
                val presentationTimeUs = firstFrameTimeUs + 1_000_000L * sampleCount / 48_000L
                // At most 20 probes, one per frame, stopping at the first success.
                if (!hardwareTimestampReported && hardwareTimestampAttempts < 20) {
                    val hardwareStatus =
                        runCatching { current.getTimestamp(hardwareTimestamp, AudioTimestamp.TIMEBASE_BOOTTIME) }
                            .getOrDefault(AudioRecord.ERROR_INVALID_OPERATION)
                    hardwareTimestampAttempts += 1
                    if (hardwareStatus == AudioRecord.SUCCESS) {
                        // Extrapolates the hardware time to the current read position. With
                        // framePosition 47,040 and sampleCount 48,000, 960 frames add 20 ms.
                        val framesFromNow = sampleCount - hardwareTimestamp.framePosition
                        val hardwareTimeNs =
                            hardwareTimestamp.nanoTime + framesFromNow * 1_000_000_000L / 48_000L
                        val assignedTimeNs = 1_000L * presentationTimeUs
                        Log.i(
                            "BluetoothVideo",
                            "Microphone clock: BOOTTIME frame=${hardwareTimestamp.framePosition}, " +
                                "nano=${hardwareTimestamp.nanoTime}, read sample=${sampleCount}, " +
                                "assigned-minus-hardware=${(assignedTimeNs - hardwareTimeNs) / 1_000_000.0} ms",
                        )
                        hardwareTimestampReported = true
                    } else if (hardwareTimestampAttempts == 1) {
                        Log.i(
                            "BluetoothVideo",
                            "Microphone hardware timestamp unavailable " +
                                "(status $hardwareStatus); waiting for first valid BOOTTIME sample",
                        )
                    } else if (hardwareTimestampAttempts == 20) {
                        Log.i(
                            "BluetoothVideo",
                            "Microphone hardware timestamp unavailable after " +
                                "20 startup samples (status $hardwareStatus); stopping diagnostic probes",
                        )
                    }
                }
                // offset is 1920 here, so this adds 960 samples.
                sampleCount += offset / BYTES_PER_SAMPLE
                frames += 1

                if (watchdogActive) {
                    val peak = PcmLevel.peak(bytes)
                    // Remembered so a recorder swap during this frame can be detected below.
                    val beforeTick = current

                    // A swap by the silence path changes current before the blank check runs on
                    // the same frame.
                    if (silenceDetector.onFrame(peak)) {
                        current = onCaptureSilence(current)
                    }
                    if (AudioSwitches.captureSilenceEvidence) {
                        val verdict = blankEvidence.onFrame(peak)
                        if (verdict != BlankCaptureEvidence.Verdict.NONE) {
                            current = onBlankConfirmed(current, verdict, blankEvidence.zeroMs)
                        }
                    }
                    // Evidence from the previous recorder does not apply to a new one.
                    if (current !== beforeTick) {
                        blankEvidence.reset()
                    }
                    // Frame 50 is one second of audio at 20 ms per frame. Only the watchdog path
                    // runs the check.
                    if (frames == ECHO_CHECK_FRAME) {
                        checkEchoRisk()
                    }
                }

                val frame = PcmFrame(bytes, presentationTimeUs)
                debugAudioTrace?.record("microphone_input", presentationTimeUs, bytes)
                // A full queue drops its oldest frame.
                if (!pcmFrames.offer(frame)) {
                    pcmFrames.poll()
                    pcmFrames.offer(frame)
                }
            }
        } catch (error: Exception) {
            // Any failure, including a failed retry, ends capture through fail, which reports once
            // and stops the encoder thread too.
            fail(error)
        } finally {
            captureWorker = null
        }
    }

    // Feeds queued frames to MediaCodec and drains its output. A frame that finds no free input
    // buffer is kept as pendingFrame and retried, so it is not lost.
    private fun encodeLoop(encoder: MediaCodec) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var codecConfigSent = false
        var pendingFrame: PcmFrame? = null
        val bufferInfo = MediaCodec.BufferInfo()

        try {
            while (running.get()) {
                if (pendingFrame == null) {
                    // Waits at most 20 ms, so the loop rechecks running and keeps draining output
                    // even with no input.
                    pendingFrame = pcmFrames.poll(ACTIVE_POLL_MS, TimeUnit.MILLISECONDS)
                }

                val frame = pendingFrame
                if (frame != null) {
                    // Waits at most 2 ms. A negative index leaves pendingFrame set for the next
                    // pass.
                    val inputIndex = encoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val input = checkNotNull(encoder.getInputBuffer(inputIndex))
                        input.clear()
                        // The input buffer must hold a full 1920-byte frame, or the encoder thread
                        // fails.
                        require(input.remaining() >= frame.bytes.size) {
                            "Opus encoder input is smaller than one audio frame"
                        }
                        input.put(frame.bytes)
                        encoder.queueInputBuffer(
                            inputIndex,
                            0,
                            frame.bytes.size,
                            frame.presentationTimeUs,
                            0,
                        )
                        pendingFrame = null
                    }
                }

                // Timeout 0 drains every ready output without blocking and returns to input on
                // INFO_TRY_AGAIN_LATER.
                while (running.get()) {
                    val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)
                    when {
                        outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        // Configuration can come from csd-0 on a format change or from a flagged
                        // buffer. Whichever comes first is sent, once.
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            if (!codecConfigSent) {
                                val config = encoder.outputFormat.getByteBuffer("csd-0")
                                    ?.duplicate()
                                    ?: error("Opus encoder did not provide codec configuration")
                                // Packet type 9: codec configuration.
                                onPacket(9, 0L, ByteArray(config.remaining()).also { config.get(it) })
                                codecConfigSent = true
                            }
                        }
                        // The buffer is sliced to offset and size, so only this packet's bytes are
                        // copied.
                        outputIndex >= 0 -> {
                            val output = checkNotNull(encoder.getOutputBuffer(outputIndex))
                            output.position(bufferInfo.offset)
                            output.limit(bufferInfo.offset + bufferInfo.size)
                            val bytes = ByteArray(bufferInfo.size)
                            output.get(bytes)
                            val configPacket = bufferInfo.flags and
                                MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0

                            // A later configuration buffer is dropped but still released. Empty
                            // non-config buffers are released without being sent.
                            if (configPacket && !codecConfigSent) {
                                onPacket(9, bufferInfo.presentationTimeUs, bytes)
                                codecConfigSent = true
                            } else if (!configPacket && bytes.isNotEmpty()) {
                                // Audio arriving before any configuration ends encoding through
                                // fail.
                                check(codecConfigSent) {
                                    "Opus audio arrived before codec configuration"
                                }
                                // Packet type 8: Opus audio.
                                onPacket(8, bufferInfo.presentationTimeUs, bytes)
                            }
                            // Every dequeued output index is released, whether or not it was sent.
                            encoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            fail(error)
        } finally {
            encoderWorker = null
        }
    }

    /** Creates the libopus encoder, or returns `null` (logging why) when it is
     * unavailable. The caller owns the returned encoder, including closing it. */
    private fun startNativeEncoder(
        complexity: Int = OPUS_COMPLEXITY,
        requested: String = "native",
        reason: String? = null,
    ): NativeOpusEncoder? {
        // The same tunables build every encoder, including governor rebuilds, with only complexity
        // varying.
        val tunables = DebugTunables.nativeOpusSettings()
        // A non-null load error skips construction and goes straight to the warning and null.
        var failure = NativeOpusBridge.loadError
        if (failure == null) {
            val created = runCatching {
                NativeOpusEncoder(48_000, 1, bitRate, complexity, tunables)
            }
            val encoder = created.getOrNull()
            if (encoder != null) {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK audio_codec: role=encoder | impl=native | " +
                        "requested=$requested | name=libopus ${NativeOpusBridge.nativeOpusVersion()} | " +
                        "application=voip | fec=${if (tunables.fec) "on" else "off"} | " +
                        "loss_pct=${tunables.lossPercent} | dtx=${if (tunables.dtx) "on" else "off"} | " +
                        "plc=n/a | kbps=${bitRate / 1000} | complexity=$complexity | vbr=constrained | " +
                        "frame_ms=20 | pre_skip=${encoder.lookaheadSamples}" +
                        (reason?.let { " | reason=$it" } ?: ""),
                )
                // On success the caller owns the encoder.
                return encoder
            }
            failure = created.exceptionOrNull()
        }
        Log.w(
            "BluetoothVideo",
            "BENCHMARK audio_codec: role=encoder | impl=mediacodec | requested=native | " +
                "reason=native_unavailable | error=${failure?.message ?: failure?.javaClass?.simpleName}",
        )
        return null
    }

    /** Encodes 960-sample frames through libopus. Under DTX, packets of at most
     * [DTX_SILENT_PACKET_BYTES] bytes are not sent. When the complexity governor asks
     * for a new complexity, the encoder is rebuilt with it. */
    private fun nativeEncodeLoop(encoder: NativeOpusEncoder) {
        // Encodes frames as they arrive, with no input-buffer step. The governor can swap
        // activeEncoder mid-loop.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var activeEncoder = encoder
        var packetsSent = 0L
        var dtxSkipped = 0L
        // The governor gets a 20,000,000 ns budget, the length of one frame.
        val governor = if (AudioSwitches.complexityGovernor) {
            OpusComplexityGovernor(FRAME_DURATION_US * 1_000L)
        } else null
        try {
            // Codec configuration goes out before any audio packet.
            onPacket(9, 0L, NativeOpusConfig.codec2Block(1, activeEncoder.lookaheadSamples, 48_000))
            while (running.get()) {
                // An empty poll just loops, so stopping takes effect within 20 ms.
                val frame = pcmFrames.poll(ACTIVE_POLL_MS, TimeUnit.MILLISECONDS) ?: continue
                val encodeStarted = System.nanoTime()
                val packet = activeEncoder.encode(frame.bytes, SAMPLES_PER_FRAME)
                // Only the encode call is timed. A non-null result is the complexity to rebuild
                // with.
                val governed = governor?.onFrame(System.nanoTime() - encodeStarted)
                if (governed != null) {
                    // When the rebuild fails the old encoder keeps running. The packet already
                    // encoded by the previous encoder is still sent below.
                    val rebuilt = startNativeEncoder(governed, "native", "complexity_governor")
                    if (rebuilt != null) {
                        val previous = activeEncoder
                        activeEncoder = rebuilt
                        nativeEncoder = rebuilt
                        runCatching { previous.close() }
                        Log.i(
                            "BluetoothVideo",
                            "BENCHMARK audio_complexity_governor: complexity=$governed | kbps=${bitRate / 1000}",
                        )
                    }
                }
                // Only packets of 2 bytes or less are skipped, and only when the active encoder's
                // settings enable DTX.
                if (activeEncoder.settings.dtx && packet.size <= DTX_SILENT_PACKET_BYTES) {
                    dtxSkipped++
                    continue
                }
                // Empty packets are dropped without counting.
                if (packet.isNotEmpty()) {
                    onPacket(8, frame.presentationTimeUs, packet)
                    packetsSent++
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Exception) {
            fail(error)
        } finally {
            // Totals are logged once when the loop ends, not per packet.
            Log.i("BluetoothVideo", "BENCHMARK audio_codec_stats: role=encoder | impl=native | " +
                "packets=$packetsSent | dtx_skipped=$dtxSkipped")
            encoderWorker = null
        }
    }

    // Only the first caller after a run proceeds. Stopping the recorder unblocks a blocking read,
    // and interrupts end queue waits. Handles are released later, in close.
    private fun fail(error: Throwable) {
        if (!running.getAndSet(false)) return
        runCatching { recorder?.stop() }
        captureWorker?.interrupt()
        encoderWorker?.interrupt()
        onError(error.message ?: error.javaClass.simpleName)
    }

    // Clears running right away so both loops start winding down, then queues the blocking
    // teardown on the shared audio queue.
    override fun close() {
        running.set(false)
        AudioCommandQueue.shared.offload("mic_encoder_close") { closeOnWorker() }
    }

    /** The teardown [close] performs off the caller's thread: each `join` can wait up to
     * a second for its worker. */
    private fun closeOnWorker() {
        // A start queued before this close ran after it and set running again: the loops end here.
        running.set(false)
        // Stopping before the joins unblocks a capture read, so the capture thread can exit within
        // its timeout.
        runCatching { recorder?.stop() }
        captureWorker?.interrupt()
        encoderWorker?.interrupt()
        // A worker still alive after one second is not waited for any longer, and teardown
        // continues.
        runCatching { captureWorker?.join(1_000) }
        runCatching { encoderWorker?.join(1_000) }
        // Drops frames that no encode loop will read.
        pcmFrames.clear()
        releaseResources()
        // Only a close ends the callback thread; a failed start keeps it for the next start.
        callbackExecutor.shutdown()
    }

    /** Releases every platform handle this encoder owns. */
    @Synchronized
    private fun releaseResources() {
        // Synchronized so a failing start and a close cannot release handles at the same time.
        // Each field is nulled, so a second call does nothing.
        unregisterRecordingCallback()
        audioEffects.forEach { runCatching { it.release() } }
        audioEffects.clear()
        runCatching { referenceInput?.close() }
        referenceInput = null
        debugAudioTrace?.close()
        debugAudioTrace = null
        // Stop comes before release. Errors from either are ignored, so the remaining handles are
        // still freed.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { nativeEncoder?.close() }
        nativeEncoder = null
    }

    // Attaches echo cancellation, noise suppression and gain control to one audio session,
    // recording an outcome for each. It is used at start and after a switch back to
    // VOICE_COMMUNICATION.
    private fun enableCallAudioEffects(audioSessionId: Int) {
        // Outcomes describe only the current session.
        effectOutcomes.clear()
        fun add(name: String, available: Boolean, create: () -> AudioEffect?) {
            // Only handles wrapped as PlatformEffectHandle are kept for release. The outcome is
            // recorded whether or not an effect was created.
            val (outcome, handle) = AudioEffectProbe.enable(name, available) {
                create()?.let(::PlatformEffectHandle)
            }
            effectOutcomes += outcome
            (handle as? PlatformEffectHandle)?.let { audioEffects += it.effect }
        }
        // The order is aec, ns, agc, and the summary reflects these outcomes.
        add("aec", AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler.create(audioSessionId)
        }
        add("ns", NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(audioSessionId)
        }
        add("agc", AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(audioSessionId)
        }
        effectSummary = AudioEffectProbe.summary(effectOutcomes)
        // Default-state detail is only logged when its policy is active.
        effectDetail = if (AudioSwitches.policyActive("audio-effect-default-state-logging")) {
            AudioEffectProbe.detail(effectOutcomes)
        } else ""
    }

    // The complexity the codec actually applied, read from its input format. It falls back to a
    // "requested-10" label when the key is absent or reading throws.
    private fun encoderComplexity(mediaCodec: MediaCodec): String =
        runCatching {
            val format = mediaCodec.inputFormat
            if (format.containsKey(MediaFormat.KEY_COMPLEXITY)) {
                format.getInteger(MediaFormat.KEY_COMPLEXITY).toString()
            } else {
                "requested-$OPUS_COMPLEXITY"
            }
        }.getOrDefault("requested-$OPUS_COMPLEXITY")

    // The byte array is shared, not copied. Each loop allocates a new one per frame, so queued
    // frames are never overwritten.
    private data class PcmFrame(val bytes: ByteArray, val presentationTimeUs: Long)

    // Frame sizes are tied together: 960 samples × 2 bytes = 1920 bytes, and 960 / 48,000 Hz = 20
    // ms.
    private companion object {
        /** Queue poll interval and capture frame cadence. */
        const val ACTIVE_POLL_MS = 20L
        // PCM16 mono uses two bytes per sample.
        const val BYTES_PER_SAMPLE = 2
        // Native DTX packets at or below this size are not sent.
        const val DTX_SILENT_PACKET_BYTES = 2

        /** Captured frame at which the echo-risk hint is evaluated. */
        const val ECHO_CHECK_FRAME = 50L
        // One frame of 960 samples at 48 kHz.
        const val FRAME_DURATION_US = 20_000L
        // Input-buffer wait in microseconds, 2 ms.
        const val INPUT_TIMEOUT_US = 2_000L
        // Limit on same-source rebuilds after ERROR_DEAD_OBJECT per start.
        const val MAX_DEAD_OBJECT_REBUILDS = 3
        // Requested both for MediaCodec and as the native default. The governor may change the
        // native value.
        const val OPUS_COMPLEXITY = 10
        // This is 960 × 2 and also KEY_MAX_INPUT_SIZE.
        const val PCM_BYTES_PER_FRAME = 1920
        // Five 20 ms frames, 100 ms of buffering between the threads.
        const val PCM_QUEUE_CAPACITY = 5
        // Also passed to the native encode call as the frame length.
        const val SAMPLES_PER_FRAME = 960
    }
}
