/*
 * Decodes a stream of encoded video packets onto a Surface with one asynchronous MediaCodec,
 * feeding each frame to the decoder a short lead before its playout time. Callers hand packets to
 * offer(), which checks Annex B access units, plans size changes and recovery, queues frames in an
 * EncodedFrameQueue and posts work to a single HandlerThread. Codec callbacks, the frame-rendered
 * listener, input draining, flush recovery, rebuilds and the stall watchdog all run on that
 * thread. The atomic flags decoderInputBlocked, decoderRestartScheduled and pendingRebuild carry
 * recovery requests from the caller's thread to the worker, and an attempt counter marks which
 * codec instance is current. The constructor picks and opens a decoder from the device codec list,
 * and close() releases it and stops the thread.
 */
package com.example.bluetoothtest

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Trace
import android.util.Log
import android.view.Surface
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Owns one [MediaCodec] decoder and all state touched from its worker thread.
 */
class VideoStreamDecoder(
    internal val header: StreamProtocol.Header,
    private val surface: Surface,
    codecSpecificData: List<ByteArray>,
    private val preferLowLatency: Boolean = true,
    private val playbackDelayProfile: PlaybackDelayProfile = PlaybackDelayProfile.BALANCED,
    internal val playoutClock: MediaPlayoutClock = playbackDelayProfile.newPlayoutClock(),
    preferredDecoderName: String? = null,
    decoderRequest: DecoderRequest =
        if (preferredDecoderName != null) DecoderRequest.EXPLICIT else DecoderRequest.NONE,
    queueCapacity: Int = playbackDelayProfile.videoQueueCapacity(header.fps),
    debugPresentationTiming: Boolean = false,
    debugReleaseAtPlayout: Boolean = true,
    /** Called with `true` when recovery starts and with `false` once a frame at
     *  or after the recovery keyframe has rendered. */
    private val onRecoveryStateChanged: (Boolean) -> Unit = {},
    debugTraceSession: String? = null,
    /** Feed the first frame to the decoder without waiting for its playout time. */
    internal val presentFirstFrameImmediately: Boolean = false,
    /** Pace decoder input through a [FirstFrameRamp]. */
    firstFrameRamp: Boolean = false,
    /** Called with the presentation time of each rendered frame. Runs on the
     *  decoder worker thread. */
    private val onFrameRendered: ((Long) -> Unit)? = null,
    /** The stream's first packet; when given, it sizes the initial decoder. */
    firstPacket: StreamProtocol.Packet? = null,
    /** Follow the stream's coded size and rebuild the decoder when it changes. */
    private val sizeChangeRebuild: Boolean = DebugTunables.decoderSizeChangeRebuild,
    /** Called with the new coded size when a rebuild changes it. */
    private val onCodedSizeChanged: ((Int, Int) -> Unit)? = null,
    /** Allow the stall watchdog to rebuild the decoder. */
    private val stallRecovery: Boolean = DecoderSwitches.stallRecovery,
    /** Configure decoders through the low-latency format-key ladder. */
    private val lowLatencyLadder: Boolean = DecoderSwitches.lowLatencyLadder,
    /** Passed to the ladder planner to request realtime decoder priority. */
    private val realtimePriority: Boolean = DecoderSwitches.realtimePriority,
    /** Supplies an already created codec for a candidate name on the very
     *  first attempt; null falls back to creating one. */
    private val preallocated: ((String) -> MediaCodec?)? = null,
    /** Called once, when this decoder produces its first frame. */
    internal val onFirstDecoded: (() -> Unit)? = null,
    /** Hand stalls back to the caller as a [DecoderStalledException] instead
     *  of rebuilding in-process; input stays blocked until the caller closes
     *  this instance. */
    private val stallRestartsCaller: Boolean = false,
    /** Wait budget of the encoded frame queue; five seconds when null. */
    queueWaitNs: Long? = null,
    /** Decoders that already stalled for this stream and are left out of the
     *  candidate list. */
    private val stallExcludedDecoders: Set<String> = emptySet(),
) : Closeable {
    // Id of the codec attempt currently in use; each attempt's callback is built with its own id,
    // so a different value marks a callback from an older codec. It is -1 while no codec is live:
    // after a failed attempt, during a rebuild, and when the constructor gives up.
    @Volatile
    internal var activeAttempt = 0
    // Source of attempt ids across the first open and every rebuild, only incremented. Id 1 is
    // only ever the very first attempt, and that is the one test that lets the preallocated codec
    // be used.
    private var attemptSequence = 0
    // Time of the last decoder_behaviour log; 0 means never, so the first watchdog tick that
    // passes the switch check logs at once.
    private var behaviourLogNs = 0L
    // Deferred-output bookkeeping: at each flush, rebuild and close (when releaseAtPlayout holds)
    // the count is added to deferredOutputDiscarded and zeroed. While the count is above zero the
    // stall watchdog treats the decoder as suspended.
    @Volatile
    internal var deferredOutputCount = 0
    @Volatile
    internal var deferredOutputDiscarded = 0L
    // Highest deferred count seen; here it is only reported in the output-pacing log.
    @Volatile
    internal var deferredOutputHighWater = 0
    // True while a postDelayed drain is outstanding; drainInput returns early until that runnable
    // clears it, so at most one delayed drain is scheduled. Recovery and rebuild reset it so the
    // new codec is not held back by a drain scheduled for the old one.
    private var delayedDrainPending = false
    // Start of the current decoder_hold interval; the first offer only sets it, so the first
    // report comes one interval later.
    private var hcHoldLogNs = 0L
    // Real frames queued to the codec, with codec-config buffers left out, while outputsTotal
    // counts every output callback including empty and config buffers; both appear in stall and
    // behaviour logs.
    private var inputsQueuedTotal = 0L
    // Width and height from the active attempt's last output-format change; null until the codec
    // reports one.
    internal var lastOutputSize: Pair<Int, Int>? = null
    internal var outputsTotal = 0L
    // Caps decoder_stall log lines at five per instance; later stalls are still acted on, only not
    // logged.
    private var stallLogLines = 0

    // Encoded frames waiting for a decoder input buffer, filled by offer on the caller's thread
    // and peeked and polled by drainInput on the worker. It also carries loss marks, discontinuity
    // resets and stall reports.
    private val encodedFrames =
        EncodedFrameQueue(
            queueCapacity,
            true,
            queueWaitNs ?: DEFAULT_QUEUE_WAIT_NS,
            DebugTunables.experimentalTemporalLayers,
        )
    // How long each polled frame sat in encodedFrames, recorded in drainInput and reported through
    // stats().
    private val decoderWait = RollingLatencyStats()
    internal val scheduledRenderDelay = RollingLatencyStats()
    // Intervals between consecutive surface renders; renderedFrameInterval goes into stats(),
    // while forwardingFrameInterval is read through takeForwardingCadence and can be reset on its
    // own.
    private val renderedFrameInterval = RollingLatencyStats()
    private val forwardingFrameInterval = RollingLatencyStats()
    // Real frames handed to the codec; drainInput also uses a zero count to spot the first frame
    // when presentFirstFrameImmediately is set.
    private val queuedToDecoderFrames = AtomicInteger()
    internal val submittedForRenderFrames = AtomicInteger()
    // Incremented only in the frame-rendered listener, so it counts frames the surface confirmed,
    // not frames submitted for render.
    private val actuallyRenderedFrames = AtomicInteger()
    // When set, the next key frame offered becomes a recovery key frame. It is set after a gate
    // rejection, after queue loss that needs a key frame, and by stall recovery, and offer
    // consumes it with getAndSet.
    private val resetAtRecoveryKeyFrame = AtomicBoolean(false)
    // While set, drainInput queues nothing. offer and the watchdog raise it; it is lowered only
    // after the codec has been flushed and restarted, or rebuilt.
    internal val decoderInputBlocked = AtomicBoolean(false)
    // Keeps more than one restartAtRecoveryKeyFrame from being posted; it is cleared when a resume
    // or rebuild finishes, after which rescheduleIfRebuildPending picks up any rebuild that
    // arrived meanwhile.
    private val decoderRestartScheduled = AtomicBoolean(false)
    // True between the recovery-started and recovery-ended notifications; compareAndSet on it
    // makes each notification fire once per episode.
    private val recovering = AtomicBoolean(false)
    // Presentation time of the key frame whose render ends recovery; Long.MAX_VALUE means none is
    // known yet, so no rendered frame can end recovery until offer sets it.
    private val recoveryPresentationTimeUs = AtomicLong(Long.MAX_VALUE)
    // Input time in ns keyed by presentation time for real frames queued but not yet output, in
    // insertion order. It is capped at MAX_TRACKED_DECODER_INPUTS by dropping the oldest, and
    // cleared on flush and rebuild because those inputs never produce output.
    private val decoderInputNs = LinkedHashMap<Long, Long>()
    // Decode-time samples in ms; they drive the adaptive feed-ahead and the p50, p95 and p99
    // figures in the logs.
    private val decodeLatency = DecoderLatencyWindow()
    // Last adaptive lead computed by drainInput; kept only for the pacing log.
    @Volatile
    private var feedAheadMs = DECODER_FEED_AHEAD_MS
    /** Render time of the previous frame, for the rendered-interval stats. */
    private var lastRenderedAtNs = 0L

    // Fixed at construction; when true, every flush, rebuild and close bumps
    // deferredOutputGeneration and writes off pending deferred outputs.
    internal val releaseAtPlayout = debugReleaseAtPlayout
    // Starts at 1 and rises by one at each flush, rebuild and close while releaseAtPlayout holds;
    // it is logged with the pacing report.
    @Volatile internal var deferredOutputGeneration = 1L
    // Presentation-timing recorder exists only in debug builds with debugPresentationTiming on;
    // each use is null-guarded, so other builds skip that work.
    private val presentationTiming =
        if (BuildConfig.DEBUG && debugPresentationTiming) VideoPresentationTiming(1L, 512) else null
    // Timestamp that identifies this decoder instance in pacing trace lines; 0 when timing is off.
    private val presentationScopeNs = if (presentationTiming != null) System.nanoTime() else 0L
    // Report sequence number plus throttle state for reportPresentationTiming; once the final
    // report is out, presentationFinalReported blocks any later one.
    private var presentationReport = 0L
    private var presentationLastReportNs = 0L
    private var presentationFinalReported = false
    // Generation tag for presentationTiming, raised before each flush or rebuild. Frame-rendered
    // listeners capture the value current when they are installed, so renders from before the
    // change keep the older tag.
    @Volatile internal var presentationGeneration = 1L
    // Replaced on every rebuild, hence volatile. It is lateinit because the constructor assigns it
    // only once a candidate opens, and giveUp throws before anything reads it.
    @Volatile private lateinit var codec: MediaCodec
    // Name of the component now in use; read by logs, by stall exclusion and as the first name
    // tried on rebuild.
    @Volatile lateinit var decoderName: String
        private set
    /** Whether the rung the decoder was configured with requested low latency. */
    @Volatile
    var lowLatencyEnabled = false
        private set

    // Cleared once, by close. Worker tasks and codec callbacks check it first, so no new work
    // reaches a codec that is being released.
    internal val running = AtomicBoolean(true)
    // Makes onFirstDecoded fire once for this instance, even across flushes and rebuilds.
    internal val firstDecodedTold = AtomicBoolean(false)
    // Null unless a trace session was requested; close or giveUp closes it.
    internal val debugStageTrace =
        DebugStageTrace.startIfRequested(debugTraceSession, "video_decoder")

    /** Paces decoder input of the first frames (see [firstFrameRamp]). */
    internal val playoutRamp =
        if (firstFrameRamp) FirstFrameRamp({ message: String -> Log.i(TAG, message) }) else null

    /** Frames the decoder has actually rendered to the surface. */
    val renderedFrames: Int
        get() = actuallyRenderedFrames.get()

    // The first error wins through compareAndSet in fail. Once it is set, worker tasks stop early
    // and the next offer or checkFailure throws it wrapped.
    internal val failure = AtomicReference<Throwable?>()
    // The single worker thread, started here. giveUp quits it, and giveUp can run from the mime
    // initializer below, so this must stay declared above every initializer that may give up.
    private val workerThread = HandlerThread("VideoDecoder").apply { start() }
    // Handler of the worker; codec callbacks, the frame-rendered listener and all posted work run
    // here, which is why availableInputBuffers can be a plain ArrayDeque.
    internal val worker = Handler(workerThread.looper)
    // Input buffer indices the codec has offered that drainInput has not filled yet. An index that
    // cannot be used now goes back to the front so it is used first next time. The deque is
    // cleared on flush and rebuild because those indices no longer exist.
    internal val availableInputBuffers = ArrayDeque<Int>()
    // An unknown codec id aborts construction here. giveUp needs workerThread and debugStageTrace,
    // so both are declared above.
    private val mime = videoDecoderMime(header.codecId)
        ?: giveUp(IllegalStateException("Unsupported codec ID ${header.codecId}"))
    /** Access-unit gate for Annex B codecs; null for the others. */
    private val auGate = AnnexBCodec.of(header.codecId)?.let {
        // The gate gets a millisecond clock derived from System.nanoTime.
        AccessUnitGate(it, header.width, header.height) { System.nanoTime() / 1_000_000L }
    }
    // Codec label used in the au_* and decoder_hold logs.
    private val hcLabel = VideoCodecMap.label(header.codecId)
    private val selectedCodecSpecificData =
        if (auGate != null) {
            // For Annex B codecs, parameter sets found in a key-frame first packet replace the
            // header's data; the header data reduced by decoderCodecSpecificData is used only when
            // that lookup returns null.
            hcFirstKeyFrameCsd(auGate.codec, header, firstPacket)
                ?: decoderCodecSpecificData(header.codecId, codecSpecificData)
        } else {
            // Each array is copied, so later writes to the caller's arrays do not reach the
            // configured format.
            decoderCodecSpecificData(header.codecId, codecSpecificData).map { it.copyOf() }
        }
    /** Whether the decoder follows the stream's coded size rather than the header's. */
    private val followsFormat = sizeChangeRebuild || auGate != null
    /** The size the initial decoder is configured at. */
    private val initialSize: Pair<Int, Int> =
        if (followsFormat) initialCodedSize(header, firstPacket, selectedCodecSpecificData)
        else header.width to header.height

    /** Tracks the coded size and codec-specific data and plans decoder rebuilds. */
    internal val formatTracker =
        DecoderFormatTracker(
            header.codecId,
            selectedCodecSpecificData,
            initialSize.first,
            initialSize.second,
        )
    /** Largest size seen so far; offered as the adaptive-playback maximum. */
    @Volatile
    private var maximumWidth = maxOf(header.width, initialSize.first)
    // Grown in offer whenever a planned rebuild is larger, so a rebuilt adaptive decoder is
    // offered the largest envelope seen.
    @Volatile
    private var maximumHeight = maxOf(header.height, initialSize.second)
    // Rebuild asked for by offer and not yet performed. The worker takes it with getAndSet(null)
    // at restart, after a flush and after each rebuild, so a newer request replaces an older one
    // that has not run.
    private val pendingRebuild = AtomicReference<DecoderFormatTracker.Rebuild?>()

    /** Candidate decoder names for this format, in trial order. */
    private var candidateNames: List<String> = emptyList()
    /** Codec policy inputs, resolved once from the device traits. */
    private val policyTraits = DeviceTraits.current()
    // The watchdog switch and the release bound come from the device traits once. A null bound
    // means codecs are released inline with no time limit.
    private val stallWatchdogOn = CodecPolicy.stallWatchdogEnabled(policyTraits)
    private val boundedReleaseMs = CodecPolicy.boundedReleaseTimeoutMs(policyTraits)
    /** Stall detection plus the escalation state that decides what a stall
     *  triggers. [excludedDecoders] holds components that already stalled, so
     *  a rebuild does not pick them again while others remain. */
    internal val stallDetector = DecoderStallDetector(header.fps)
    // Picks, from its own state and from whether another candidate remains, what each detected
    // stall triggers; it is told of every rendered frame.
    private val stallEscalation = DecoderStallEscalation()
    // Starts with the caller's stall exclusions and grows only when a stall excludes the current
    // component; nothing removes entries.
    private val excludedDecoders = LinkedHashSet(stallExcludedDecoders)
    /** Set by the stall watchdog so the next recovery rebuilds instead of flushing. */
    private val forceRebuildOnRecovery = AtomicBoolean(false)
    /** Label of the format-key rung the decoder was configured with. */
    @Volatile
    private var formatRung = "legacy"
    /** Stall watchdog tick, every [DECODER_STALL_CHECK_MS] while running. */
    private val stallCheck = object : Runnable {
        // Runs on the worker, rescheduling itself after each check.
        override fun run() {
            // Once closed or failed the tick returns without rescheduling, which ends the
            // watchdog.
            if (!running.get() || failure.get() != null) return
            try {
                checkForStall()
            } catch (error: Exception) {
                // A failing tick must not stop the watchdog - log and keep the timer alive.
                Log.w(
                    TAG,
                    "decoder watchdog tick failed: ${error.javaClass.simpleName}: ${error.message}",
                )
            }
            // Rescheduled after the check, so ticks never overlap; the gap is 500 ms plus the
            // check's own run time.
            worker.postDelayed(this, DECODER_STALL_CHECK_MS)
        }
    }
    // The codec list is read once and reused for candidate filtering and for the capability
    // lookups of each open attempt.
    private val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
    // Codec-config buffers to send before any frame after a flush; drainInput uses one free input
    // buffer per entry before it takes frames.
    private val pendingCodecSpecificData = ArrayDeque<ByteArray>()

    // Coded size the format tracker currently holds, which can differ from the header size once
    // the stream changes size.
    val codedWidth: Int
        get() = formatTracker.codedSize().first

    val codedHeight: Int
        get() = formatTracker.codedSize().second

    // Codec-specific data the tracker holds now, which is what a flush recovery replays.
    fun currentCodecSpecificData(): List<ByteArray> = formatTracker.currentCodecSpecificData()

    init {
        // One format at the initial size with the chosen data serves three uses: filtering capable
        // decoders, asking the framework for its pick, and opening the winner.
        val format =
            videoFormat(initialSize.first, initialSize.second, selectedCodecSpecificData)
        // AV1 keeps only the last config packet, so the log gives how many were dropped; for
        // example, 3 received and 1 selected logs 2.
        if (header.codecId == CODEC_ID_AV1 && codecSpecificData.isNotEmpty()) {
            Log.i(TAG, "Using the final AV1 codec-config packet as csd-0; discarded ${codecSpecificData.size - selectedCodecSpecificData.size} earlier packet(s).")
        }
        // A candidate must be a decoder, not a ".secure" variant, list this MIME type and accept
        // the exact format; a capability query that throws counts as unsupported.
        val supporting = codecInfos.filter { info ->
            !info.isEncoder && !info.name.endsWith(".secure") &&
                info.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } &&
                runCatching {
                    info.getCapabilitiesForType(mime).isFormatSupported(format)
                }.getOrDefault(false)
        }.map { info ->
            DecoderOption(
                info.name,
                info.isAlias,
                info.isSoftwareOnly,
                info.isHardwareAccelerated,
                lowLatencyLadder &&
                    runCatching {
                        // The low-latency feature is probed only with the ladder on; otherwise
                        // every option reports false.
                        info.getCapabilitiesForType(mime).isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency,
                        )
                    }.getOrDefault(false),
            )
        }
        // The framework's own pick for this format, given to the policy for ordering and compared
        // below to see whether low-latency ranking overrode it; null when the framework finds
        // none.
        val frameworkChoice = MediaCodecList(MediaCodecList.ALL_CODECS)
            .findDecoderForFormat(format)

        // Whether policy allows falling back past the first choice on this device.
        val fallbackAllowed = CodecPolicy.decoderInitFallbackEnabled(DeviceTraits.current())
        val fullCandidates = CodecPolicy.decoderInitCandidates(
            preferredDecoderName,
            decoderRequest,
            frameworkChoice,
            supporting,
            fallbackAllowed,
            lowLatencyLadder,
        )
        // Without stall exclusions the policy order is used as it is.
        val candidates = if (stallExcludedDecoders.isEmpty()) {
            fullCandidates
        } else {
            // Exclusions are resolved against the order with fallbacks enabled.
            val unfiltered = CodecPolicy.decoderInitCandidates(
                preferredDecoderName,
                decoderRequest,
                frameworkChoice,
                supporting,
                true,
                lowLatencyLadder,
            )
            // stallExcludedCandidates combines the policy order, the order with fallbacks on and
            // the excluded set into the list tried here.
            stallExcludedCandidates(fullCandidates, unfiltered, stallExcludedDecoders)
        }
        val requestedLabel = preferredDecoderName ?: "none"
        // Whether low-latency ordering put a decoder other than the
        // framework's own choice first.
        val rankingOverrode =
            lowLatencyLadder && decoderRequest == DecoderRequest.NONE &&
                candidates.firstOrNull()?.let { first ->
                    !first.equals(frameworkChoice, ignoreCase = true)
                } == true
        // No usable decoder: log with zero tries, then abort; the message names the requested
        // decoder only when one was asked for and fallback is on.
        if (candidates.isEmpty()) {
            logSelection(
                requestedLabel, preferredDecoderName, decoderRequest, rankingOverrode, fallbackAllowed,
                candidates, effective = null, attempt = 0,
            )
            val rejection =
                if (preferredDecoderName != null && fallbackAllowed) {
                    "Requested $mime decoder $preferredDecoderName cannot decode " +
                        "${header.width}x${header.height}"
                } else {
                    "This phone has no $mime decoder for ${header.width}x${header.height}"
                }
            giveUp(IllegalStateException(rejection))
        }
        // Kept for rebuilds, which try these names after the current one.
        candidateNames = candidates
        val opened = try {
            // A failure across every candidate and rung aborts construction, after a log that
            // counts every candidate as tried.
            openFirstWorkingDecoder(candidates, format)
        } catch (error: Exception) {
            logSelection(
                requestedLabel, preferredDecoderName, decoderRequest, rankingOverrode, fallbackAllowed,
                candidates, effective = null, attempt = candidates.size,
            )
            giveUp(error)
        }
        // Adopt the opened codec; its name, rung label and low-latency flag feed later logs and
        // rebuild order.
        codec = opened.codec
        decoderName = opened.name
        lowLatencyEnabled = opened.lowLatency
        formatRung = opened.rung
        logSelection(
            requestedLabel, preferredDecoderName, decoderRequest, rankingOverrode, fallbackAllowed,
            candidates, effective = decoderName, attempt = opened.index,
        )

        // The watchdog starts only once a codec is open, since each tick reads decoderName and the
        // codec state.
        if (stallWatchdogOn) worker.postDelayed(stallCheck, DECODER_STALL_CHECK_MS)
    }

    /** One BENCHMARK selection line, shared by the success and give-up paths. */
    private fun logSelection(
        requestedLabel: String,
        preferredDecoderName: String?,
        decoderRequest: DecoderRequest,
        rankingOverrode: Boolean,
        fallbackAllowed: Boolean,
        candidates: List<String>,
        effective: String?,
        attempt: Int,
    ) {
        // tried= is the full candidate count on failure and the winner's index plus one on
        // success; for example, opening the second candidate logs tried=2. The switches and
        // stallExcluded parts are added only when relevant.
        Log.i(
            TAG,
            "BENCHMARK decoder " +
                "requested=$requestedLabel " +
                "effective=${effective ?: "none"} " +
                "reason=${
                    CodecPolicy.decoderSelectionReason(
                        preferredDecoderName, decoderRequest, effective, attempt, rankingOverrode,
                    )
                } " +
                "kind=${decoderRequest.label} " +
                "fallback=${if (fallbackAllowed) "on" else "off"} " +
                "tried=${if (effective == null) candidates.size else attempt + 1} " +
                "mime=$mime" +
                (if (!lowLatencyLadder && !realtimePriority && !stallRecovery) ""
                else " switches=${DecoderSwitches.describe()}") +
                (if (stallExcludedDecoders.isNotEmpty())
                    " stallExcluded=${stallExcludedDecoders.joinToString(",")}" else ""),
        )
    }

    /** Stops the worker and trace of a constructor that cannot finish. */
    private fun giveUp(error: Throwable): Nothing {
        // A failing constructor gets no close call, so here no attempt is marked live, the worker
        // thread is told to quit and the trace is closed before the error propagates.
        activeAttempt = -1
        workerThread.quitSafely()
        debugStageTrace?.close()
        throw error
    }

    /** Shared by the initial build and the format rebuild ([rebuildDecoder]).
     *  [width]/[height] are the size to allocate. */
    private fun videoFormat(
        width: Int,
        height: Int,
        codecSpecificData: List<ByteArray>,
    ): MediaFormat =
        MediaFormat.createVideoFormat(mime, width, height).apply {
            // Frame rate plus an input-size request large enough for frames up to MAX_FRAME_BYTES;
            // drainInput still checks each frame against the real buffer. Codec data goes in as
            // csd-0, csd-1 and so on in list order.
            setInteger(MediaFormat.KEY_FRAME_RATE, header.fps)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_FRAME_BYTES)
            codecSpecificData.forEachIndexed { index, data ->
                setByteBuffer("csd-$index", ByteBuffer.wrap(data))
            }
        }

    /** Tries each candidate in turn, stepping through its format-key rungs
     *  before moving on to the next decoder. */
    private fun openFirstWorkingDecoder(candidates: List<String>, format: MediaFormat): OpenedDecoder {
        // The first error is kept and later ones are attached as suppressed, so the thrown
        // exception shows the earliest failure and lists the rest.
        var firstFailure: Exception? = null
        for ((index, name) in candidates.withIndex()) {
            // A fresh copy per candidate, so max-size keys added for one decoder do not carry over
            // to the next.
            val baseFormat = MediaFormat(format)
            // Capabilities come from the cached list; an unknown name gives null, and both
            // features then read as false.
            val info = runCatching { codecInfos.first { it.name == name } }.getOrNull()
            val capabilities =
                info?.let { runCatching { it.getCapabilitiesForType(mime) }.getOrNull() }
            val supportsLowLatency =
                runCatching {
                    capabilities?.isFeatureSupported(
                        MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency,
                    )
                }.getOrDefault(false) ?: false
            val supportsAdaptivePlayback =
                runCatching {
                    capabilities?.isFeatureSupported(
                        MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback,
                    )
                }.getOrDefault(false) ?: false
            // Adaptive playback gets the largest size seen so far as its buffer envelope.
            if (followsFormat && supportsAdaptivePlayback) {
                // The max-size keys are set only if the decoder supports that size; otherwise the
                // decoder is configured without them.
                val capable = runCatching {
                    capabilities?.videoCapabilities
                        ?.isSizeSupported(maximumWidth, maximumHeight) ?: false
                }.getOrDefault(false)
                if (capable) {
                    baseFormat.setInteger(
                        MediaFormat.KEY_MAX_WIDTH,
                        maximumWidth,
                    )
                    baseFormat.setInteger(
                        MediaFormat.KEY_MAX_HEIGHT,
                        maximumHeight,
                    )
                }
            }
            // Rungs are planned once per candidate, with its first created codec, and reused for
            // its later rungs; every rung try gets a newly created codec.
            var ladder: List<DecoderLowLatencyLadder.Rung>? = null
            var rungIndex = 0
            while (true) {
                // Each try, whether a new rung or a new candidate, gets a new id and becomes the
                // active attempt before its codec is created.
                val attemptId = ++attemptSequence
                activeAttempt = attemptId
                var attempt: MediaCodec? = null
                val error = try {
                    // A donated codec is only taken on the very first attempt.
                    val created =
                        (if (attemptId == 1) preallocated?.invoke(name) else null)
                            ?: MediaCodec.createByCodecName(name)
                    attempt = created
                    // If planning throws, ladder stays null, moreRungs is false, and the loop
                    // moves to the next candidate.
                    val planned = ladder ?: planRungs(name, created, supportsLowLatency).also { ladder = it }
                    val rung = planned[rungIndex]
                    val candidateFormat = MediaFormat(baseFormat).apply {
                        for ((key, value) in rung.keys) setInteger(key, value)
                    }
                    // setCallback comes before configure, as MediaCodec requires for asynchronous
                    // mode; callbacks arrive on the worker.
                    created.setCallback(VideoCodecCallback(attemptId, this), worker)
                    val configureStartedNs = System.nanoTime()
                    // Only writes a log if configure and start are still running after five
                    // seconds; it does not interrupt them, and the finally cancels it either way.
                    val hangWatch = DecoderConfigureWatch.watch(CONFIGURE_HANG_WATCH_MS) {
                        Log.w(
                            TAG,
                            "BENCHMARK decoder_configure_hang: decoder=$name " +
                                "| rung=${rung.label} " +
                                "| stillRunningAfterMs=$CONFIGURE_HANG_WATCH_MS " +
                                "| mime=$mime",
                        )
                    }
                    try {
                        traceDecoderOperation("video.decode.configure") {
                            created.configure(candidateFormat, surface, null, 0)
                        }
                        // Installed before start with the current generation, so the first
                        // rendered frame is already tagged.
                        created.setOnFrameRenderedListener(
                            createFrameRenderedListener(presentationGeneration),
                            worker,
                        )
                        traceDecoderOperation("video.decode.start") {
                            created.start()
                        }
                    } finally {
                        hangWatch.cancel(false)
                    }
                    // Wall time of configure plus start; a run past the slow threshold is logged
                    // with the rung.
                    val configureWallMs =
                        (System.nanoTime() - configureStartedNs) / NANOS_PER_MILLISECOND
                    if (DecoderConfigureWatch.isSlow(configureWallMs)) {
                        Log.w(
                            TAG,
                            "BENCHMARK decoder_configure_slow: decoder=$name " +
                                "| configureStartMs=$configureWallMs " +
                                "| limitMs=$CONFIGURE_SLOW_THRESHOLD_MS " +
                                "| rung=${rung.label} " +
                                "| mime=$mime",
                        )
                    }
                    if (followsFormat) {
                        // The allocation that took effect, beside the size the stream declared.
                        Log.i(
                            TAG,
                            (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                                "decoder_format: decoder=$name " +
                                "| configured=${candidateFormat.getInteger(MediaFormat.KEY_WIDTH)}x" +
                                "${candidateFormat.getInteger(MediaFormat.KEY_HEIGHT)} " +
                                "| header=${header.width}x${header.height} " +
                                "| adaptive=$supportsAdaptivePlayback " +
                                "| max=${
                                    if (supportsAdaptivePlayback) "${maximumWidth}x$maximumHeight"
                                    else "none"
                                } " +
                                "| csd=${format.containsKey("csd-0")} " +
                                "| configureStartMs=$configureWallMs " +
                                "| formatKeys=${rung.label}",
                        )
                    }
                    // Name what the first rung requested and which rung was adopted,
                    // but only when low latency was asked for at all.
                    val requested = planned.first()
                    if (DecoderLowLatencyLadder.requestsLowLatency(requested.keys)) {
                        Log.i(
                            TAG,
                            (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                                "decoder_low_latency: decoder=$name " +
                                "| requested=${requested.label} " +
                                "| effective=${rung.label} " +
                                "| featureLowLatency=$supportsLowLatency " +
                                "| sdk=${Build.VERSION.SDK_INT}",
                        )
                    }
                    // Stall timing restarts at the moment this codec is live, so the time spent
                    // opening it cannot look like a stall.
                    stallDetector.reset(System.nanoTime())
                    // index is the candidate's position, which logSelection reports as
                    // tried=index+1.
                    return OpenedDecoder(
                        created, name, index,
                        lowLatency = DecoderLowLatencyLadder.requestsLowLatency(rung.keys),
                        rung = rung.label,
                    )
                } catch (error: Exception) {
                    error
                }
                // Failed try: no attempt is active while the half-opened codec is released without
                // stop, since it may never have started.
                activeAttempt = -1
                attempt?.let { releaseCodec("failed-attempt", it, false) }
                firstFailure = firstFailure?.apply { addSuppressed(error) } ?: error
                val plannedRungs = ladder
                // Another rung remains when the ladder is known and rungIndex+1 is in range; for
                // example, three rungs at index 1 allow one more try at index 2.
                val moreRungs = plannedRungs != null && rungIndex + 1 < plannedRungs.size
                // The next thing this loop tries: another rung of the same
                // decoder, or else the next candidate.
                val nextTried =
                    if (moreRungs) {
                        "$name(${plannedRungs!![rungIndex + 1].label})"
                    } else {
                        candidates.getOrNull(index + 1)
                    }
                Log.w(
                    TAG,
                    "BENCHMARK decoder_init_fallback: " +
                        "failed=$name " +
                        "| next=${nextTried ?: "none"} " +
                        "| mime=$mime " +
                        "| error=${error.javaClass.simpleName}: ${error.message}",
                )
                // Ladder exhausted: leave the while loop and go to the next candidate.
                if (!moreRungs) break
                rungIndex++
            }
        }
        // Reached only when every candidate failed; firstFailure is set whenever the list held at
        // least one name.
        throw checkNotNull(firstFailure)
    }

    private fun planRungs(
        candidate: String,
        created: MediaCodec,
        featureLowLatency: Boolean,
    ): List<DecoderLowLatencyLadder.Rung> {
        // Vendor parameters are read only from API level S up and only with the ladder on; a null
        // list is logged as "unread".
        val supported: List<String>? =
            if (lowLatencyLadder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { created.supportedVendorParameters }.getOrNull()
            } else {
                null
            }
        // The plan weighs the decoder's low-latency feature, the caller's preference, the
        // switches, the vendor parameters and a policy vendor key; openFirstWorkingDecoder tries
        // the rungs in the returned order.
        val rungs = DecoderLowLatencyLadder.plan(
            candidate,
            featureLowLatency,
            preferLowLatency,
            lowLatencyLadder,
            realtimePriority,
            supported,
            CodecPolicy.vendorLowLatencyKey(candidate, policyTraits),
        )
        // The ladder is logged only when a switch that shapes it is on.
        if (lowLatencyLadder || realtimePriority) {
            val latencyOffered =
                DecoderLowLatencyLadder.interestingVendorParameters(supported).joinToString("+")
            Log.i(
                TAG,
                "BENCHMARK decoder_format_ladder: decoder=$candidate " +
                    "| rungs=${rungs.joinToString(">") { it.label }} " +
                    "| featureLowLatency=$featureLowLatency " +
                    "| vendorParams=${supported?.size ?: "unread"} " +
                    "| vendorLatencyParams=${latencyOffered.ifEmpty { "none" }}",
            )
        }
        return rungs
    }

    // Stops first only when asked, for a codec that was started; stop and release errors are
    // swallowed so release still runs. With a bound, an overrunning release is logged as abandoned
    // and the caller carries on.
    private fun releaseCodec(label: String, target: MediaCodec, stopFirst: Boolean) {
        val release = {
            if (stopFirst) {
                runCatching { target.stop() }
            }
            runCatching { target.release() }
            Unit
        }
        val limitMs = boundedReleaseMs
        if (limitMs == null) {
            release()
            return
        }
        val startedNs = System.nanoTime()
        if (!BoundedCodecRelease.run(label, limitMs, release)) {
            Log.w(
                TAG,
                "BENCHMARK decoder_release_hang: label=$label " +
                    "| waitedMs=${(System.nanoTime() - startedNs) / NANOS_PER_MILLISECOND} " +
                    "| limitMs=$limitMs | abandoned=true | mime=$mime",
            )
        }
    }

    // Runs on the caller's thread and throws if the decoder has failed. It returns false when
    // closed, rejected or refused by the queue, and true when queued or when the format tracker
    // absorbed the packet without queuing it.
    fun offer(received: StreamProtocol.Packet): Boolean {
        checkFailure()
        if (!running.get()) return false
        // Only video packets go through the access-unit gate; audio and streams without a gate
        // pass unchanged.
        val gate = auGate
        val packet = if (gate != null && !received.isAudio) {
            when (val verdict = gate.check(received.payload, received.flags)) {
                is AuVerdict.Accept -> {
                    for ((field, value) in verdict.unusual) {
                        Log.i(
                            TAG,
                            "BENCHMARK au_unusual: codec=$hcLabel | field=$field | value=$value",
                        )
                    }
                    // The gate's access unit replaces the payload, since the gate may rewrite what
                    // it accepts.
                    received.copy(payload = verdict.accessUnit)
                }
                is AuVerdict.Reject -> {
                    Log.w(
                        TAG,
                        "BENCHMARK au_reject: codec=$hcLabel | rule=${verdict.rule} " +
                            "| type=${verdict.nalType} | bytes=${verdict.bytes} " +
                            "| keyframe=${verdict.keyFrame} | reason=${verdict.reason}",
                    )
                    // A rejected unit counts as loss: the queue is marked, the next key frame
                    // becomes a recovery key frame, and recovery starts with no target time, so it
                    // can end only after that key frame is offered and rendered.
                    encodedFrames.markLoss()
                    resetAtRecoveryKeyFrame.set(true)
                    beginRecovery()
                    return false
                }
                is AuVerdict.Close -> {
                    // Unsupported stream content is fatal: the failure is recorded and thrown to
                    // this caller at once.
                    fail(IllegalStateException("Unsupported $hcLabel stream: ${verdict.reason}"))
                    checkFailure()
                    return false
                }
            }
        } else {
            received
        }
        // Counts toward the decoder_hold interval and logs only when due.
        logDecoderHoldIfDue(false)
        // The tracker inspects the packet for size or codec-data changes; a plan with queue false
        // means the tracker consumed the packet and nothing else happens.
        val plan = if (followsFormat) formatTracker.plan(packet) else null
        if (plan != null && !plan.queue) return true
        // Both the discontinuity and key-frame bits are needed; flags 0x22 qualify, 0x20 alone
        // does not.
        val isDiscontinuityKeyFrame =
            (packet.flags and PACKET_FLAG_DISCONTINUITY) != 0 &&
                (packet.flags and PACKET_FLAG_KEY_FRAME) != 0
        val rebuild = plan?.rebuild
        if (isDiscontinuityKeyFrame || plan?.resetQueue == true) {
            // Frames queued before a discontinuity key frame or a tracker-requested reset are
            // dropped, so decoding restarts from this packet.
            encodedFrames.resetForDiscontinuity()
        }
        if (rebuild != null) {
            // The envelope grows before the rebuild is stored, so the new decoder is offered the
            // larger max size.
            maximumWidth = maxOf(maximumWidth, rebuild.width)
            maximumHeight = maxOf(maximumHeight, rebuild.height)
            decoderInputBlocked.set(true)
            pendingRebuild.set(rebuild)
        }
        val accepted = encodedFrames.offer(packet)
        if (!accepted) {
            // When the queue refuses the packet and now needs a key frame, input is held and
            // recovery begins; the packet is not queued either way.
            if (encodedFrames.stats().needsKeyFrame) {
                resetAtRecoveryKeyFrame.set(true)
                decoderInputBlocked.set(true)
                beginRecovery()
            }
            return false
        }
        // A recovery key frame is any discontinuity key frame, any packet that brings a rebuild,
        // or the first key frame after a reset request. When an earlier term already holds,
        // getAndSet is not reached and the pending request waits for a later key frame.
        val isRecoveryKeyFrame =
            isDiscontinuityKeyFrame || rebuild != null ||
                ((packet.flags and PACKET_FLAG_KEY_FRAME) != 0 && resetAtRecoveryKeyFrame.getAndSet(false))
        if (isRecoveryKeyFrame) {
            decoderInputBlocked.set(true)
            // A planned size change keeps the last frame on screen and sends no recovery
            // notification; otherwise recovery ends once a frame at or after this packet's time
            // renders.
            if (isPlannedSizeChange(isDiscontinuityKeyFrame, recovering.get())) {
                Log.i(
                    TAG,
                    (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                        "planned_size_change: keepLastFrame=true | coverShown=false | pts=" +
                        packet.presentationTimeUs,
                )
            } else {
                beginRecovery()
                recoveryPresentationTimeUs.set(packet.presentationTimeUs)
            }
        }
        if (rebuild != null && rebuild.sizeChanged) {
            // Reported only when the rebuild changes the size, from the caller's thread, before
            // the worker performs it.
            onCodedSizeChanged?.invoke(rebuild.width, rebuild.height)
        }
        if (isRecoveryKeyFrame) {
            // One restart is posted however many recovery key frames arrive before it runs; an
            // ordinary packet just prompts a drain.
            if (decoderRestartScheduled.compareAndSet(false, true)) {
                worker.post { restartAtRecoveryKeyFrame() }
            }
        } else {
            worker.post { drainInput() }
        }
        return accepted
    }

    // Also writes the periodic pacing report when timing is on; it reads counters and snapshots
    // without stopping the worker.
    fun stats(): DecoderPipelineStats {
        if (presentationTiming != null) {
            reportPresentationTiming()
        }
        return DecoderPipelineStats(
            encodedFrames.stats(),
            queuedToDecoderFrames.get(),
            submittedForRenderFrames.get(),
            actuallyRenderedFrames.get(),
            decoderWait.snapshot(),
            scheduledRenderDelay.snapshot(),
            renderedFrameInterval.snapshot(),
        )
    }

    fun recordSurfaceUpdate(timestampNs: Long, callbackNowNs: Long) {
        if (!running.get()) return
        // Ties the surface's texture notification to the current generation; the trace stores it
        // in microseconds.
        presentationTiming?.recordTexture(presentationGeneration, timestampNs, callbackNowNs)
        debugStageTrace?.record(
            stage = "texture_notification",
            presentationTimeUs = timestampNs / 1000L,
            nowNs = callbackNowNs,
        )
    }

    @Synchronized
    private fun reportPresentationTiming(isFinal: Boolean = false) {
        val timing = presentationTiming ?: return
        if (presentationFinalReported) return
        val nowNs = System.nanoTime()
        if (!isFinal && presentationLastReportNs != 0L &&
            nowNs - presentationLastReportNs < 5_000_000_000L
        ) {
            return
        }
        presentationLastReportNs = nowNs
        presentationFinalReported = isFinal
        Log.i(
            TAG,
            "BENCHMARK decoder output pacing: scope=$presentationScopeNs final=$isFinal " +
                "enabled=$releaseAtPlayout generation=$deferredOutputGeneration " +
                "pending=$deferredOutputCount highWater=$deferredOutputHighWater " +
                "discarded=$deferredOutputDiscarded feedAheadMs=$feedAheadMs " +
                "decodeP99Ms=${decodeLatency.p99Ms()} targetDelayMs=${playbackDelayProfile.delayMs}",
        )
        val snapshot = timing.snapshot()
        presentationReport += 1
        for (line in snapshot.traceLines(presentationScopeNs, presentationReport, isFinal, decoderName)) {
            Log.i(TAG, line)
        }
    }

    // Built for one generation; it runs on the worker for each frame the surface reports as
    // rendered.
    private fun createFrameRenderedListener(observedGeneration: Long) =
        MediaCodec.OnFrameRenderedListener { _, presentationTimeUs, renderedAtNs ->
            debugStageTrace?.record(
                stage = "surface_ack",
                presentationTimeUs = presentationTimeUs,
                nowNs = renderedAtNs,
            )
            presentationTiming?.recordCodec(
                observedGeneration,
                presentationTimeUs,
                renderedAtNs,
                System.nanoTime(),
            )
            val previousRenderedAtNs = lastRenderedAtNs
            // An interval is recorded only with a previous render and a later timestamp; renders
            // at 100.0 ms and 116.7 ms add 16.7 ms to both cadence stats.
            if (previousRenderedAtNs > 0L && renderedAtNs > previousRenderedAtNs) {
                renderedFrameInterval.recordNanos(renderedAtNs - previousRenderedAtNs)
                forwardingFrameInterval.recordNanos(renderedAtNs - previousRenderedAtNs)
            }
            lastRenderedAtNs = renderedAtNs
            actuallyRenderedFrames.incrementAndGet()
            stallEscalation.onFrameRendered()
            onFrameRendered?.invoke(presentationTimeUs)
            val recoveryPtsUs = recoveryPresentationTimeUs.get()
            // Recovery ends at the first render at or after the recovery key frame's time;
            // compareAndSet makes the end notification fire once even when close has already ended
            // recovery.
            if (recoveryPtsUs != Long.MAX_VALUE && presentationTimeUs >= recoveryPtsUs &&
                recovering.compareAndSet(true, false)
            ) {
                recoveryPresentationTimeUs.set(Long.MAX_VALUE)
                onRecoveryStateChanged(false)
            }
        }

    // Rethrows the stored failure wrapped in an IllegalStateException; offer calls it first.
    fun checkFailure() {
        val error = failure.get()
        if (error != null) {
            throw IllegalStateException("Decoder failed", error)
        }
    }

    fun resetForwardingCadence() {
        forwardingFrameInterval.reset()
    }

    fun resetRenderedCadence() {
        // Posted because lastRenderedAtNs is written by the listener on the worker; clearing it
        // there makes the next render begin a fresh interval.
        worker.post {
            lastRenderedAtNs = 0L
            renderedFrameInterval.reset()
            forwardingFrameInterval.reset()
        }
    }

    fun takeForwardingCadence(minimumSamples: Int) =
        forwardingFrameInterval.takeSnapshot(minimumSamples)

    private fun beginRecovery() {
        // Only the first call of an episode notifies and clears any older target, so the next
        // recovery key frame sets a fresh one.
        if (recovering.compareAndSet(false, true)) {
            recoveryPresentationTimeUs.set(Long.MAX_VALUE)
            onRecoveryStateChanged(true)
        }
    }

    private inline fun <T> traceDecoderOperation(name: String, operation: () -> T): T {
        // Trace sections only in debug builds; the finally keeps begin and end paired even when
        // the operation throws.
        if (!BuildConfig.DEBUG) {
            return operation()
        }
        Trace.beginSection(name)
        try {
            return operation()
        } finally {
            Trace.endSection()
        }
    }

    private fun createCodecCallback(attempt: Int): MediaCodec.Callback =
        object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(callbackCodec: MediaCodec, index: Int) {
                // Buffers of a replaced or failed attempt are ignored.
                if (attempt != activeAttempt || !running.get()) return
                availableInputBuffers.addLast(index)
                drainInput()
            }

            override fun onOutputBufferAvailable(
                callbackCodec: MediaCodec,
                index: Int,
                info: MediaCodec.BufferInfo,
            ) {
                if (attempt != activeAttempt || !running.get() || failure.get() != null) {
                    runCatching { callbackCodec.releaseOutputBuffer(index, false) }
                    return
                }
                try {
                    val nowNs = System.nanoTime()
                    outputsTotal++
                    stallDetector.onOutput(nowNs)
                    if (info.size <= 0 ||
                        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    ) {
                        callbackCodec.releaseOutputBuffer(index, false)
                        return
                    }
                    recordDecodeLatency(info.presentationTimeUs, nowNs)
                    if (firstDecodedTold.compareAndSet(false, true)) {
                        onFirstDecoded?.invoke()
                    }
                    releaseVideoOutput(
                        callbackCodec,
                        index,
                        info.presentationTimeUs,
                        nowNs,
                        presentationGeneration,
                    )
                    drainInput()
                } catch (error: Exception) {
                    fail(error)
                }
            }

            override fun onError(callbackCodec: MediaCodec, error: MediaCodec.CodecException) {
                if (attempt == activeAttempt) fail(error)
            }

            override fun onOutputFormatChanged(callbackCodec: MediaCodec, format: MediaFormat) {
                if (attempt != activeAttempt) return
                lastOutputSize =
                    format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
                Log.i(TAG, "Decoder output format: $format")
            }
        }

    // Renders a decoded buffer at renderTimeNs through the timestamped releaseOutputBuffer and
    // counts it as submitted rather than rendered; debug records carry the generation the caller
    // observed.
    internal fun releaseVideoOutput(
        activeCodec: MediaCodec,
        index: Int,
        presentationTimeUs: Long,
        renderTimeNs: Long,
        observedGeneration: Long,
    ) {
        submittedForRenderFrames.incrementAndGet()
        // The release call time is read only when timing is on.
        val releaseCallNs = if (presentationTiming != null) System.nanoTime() else 0L
        if (BuildConfig.DEBUG) {
            Trace.beginSection("video.decode.release-output")
            try {
                activeCodec.releaseOutputBuffer(index, renderTimeNs)
            } finally {
                Trace.endSection()
            }
        } else {
            activeCodec.releaseOutputBuffer(index, renderTimeNs)
        }
        debugStageTrace?.record(
            stage = "release",
            presentationTimeUs = presentationTimeUs,
        )
        presentationTiming?.recordRelease(
            observedGeneration,
            presentationTimeUs,
            renderTimeNs,
            releaseCallNs,
        )
    }

    // Runs on the worker. For each free input buffer it first sends pending codec config, then
    // feeds the head frame once its feed time has come; an early frame keeps the buffer and
    // schedules one delayed retry. Any exception here fails the decoder.
    internal fun drainInput() {
        // Nothing is queued while a recovery or rebuild holds the input.
        if (!running.get() || failure.get() != null) return
        if (decoderInputBlocked.get()) return
        // A delayed drain is already scheduled.
        if (delayedDrainPending) return
        try {
            while (availableInputBuffers.isNotEmpty()) {
                val index = availableInputBuffers.removeFirst()
                val codecConfig =
                    if (pendingCodecSpecificData.isEmpty()) null else pendingCodecSpecificData.removeFirst()
                // Config buffers carry time 0 and the codec-config flag; they are not paced and
                // not counted as frames.
                if (codecConfig != null) {
                    val input = if (BuildConfig.DEBUG) {
                        Trace.beginSection("video.decode.get-input")
                        try {
                            codec.getInputBuffer(index) ?: error("Required value was null.")
                        } finally {
                            Trace.endSection()
                        }
                    } else {
                        codec.getInputBuffer(index) ?: error("Required value was null.")
                    }
                    input.clear()
                    // A payload larger than the buffer fails the decoder instead of being cut
                    // short.
                    require(codecConfig.size <= input.remaining()) {
                        "Codec configuration is too large for decoder input (${codecConfig.size} bytes)"
                    }
                    input.put(codecConfig)
                    if (BuildConfig.DEBUG) {
                        Trace.beginSection("video.decode.queue-config")
                        try {
                            codec.queueInputBuffer(
                                index,
                                0,
                                codecConfig.size,
                                0L,
                                MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                            )
                        } finally {
                            Trace.endSection()
                        }
                    } else {
                        codec.queueInputBuffer(
                            index,
                            0,
                            codecConfig.size,
                            0L,
                            MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
                        )
                    }
                    continue
                }
                // Peek first, so an early frame stays queued while the drain waits.
                val nextPacket = encodedFrames.peek()
                if (nextPacket == null) {
                    // Nothing to feed: the buffer is kept, and the drain that offer posts later
                    // will use it.
                    availableInputBuffers.addFirst(index)
                    return
                }
                val nowNs = System.nanoTime()
                // The lead follows measured decode time within the playout delay; with no samples
                // it sits at the 80 ms floor.
                val aheadMs =
                    adaptiveDecoderFeedAheadMs(
                        decodeLatency.p99Ms(),
                        playoutClock.currentDelayMs,
                    )
                feedAheadMs = aheadMs
                val ramp = playoutRamp
                // The ramp paces when enabled, the first frame goes in at once when asked, and
                // otherwise the wait is target minus lead. A packet with no target, such as codec
                // config, goes in at once; for example, a target 200 ms away with an 80 ms lead
                // waits 120 ms.
                val feedDelay =
                    if (ramp != null) {
                        videoPacketFeedTarget(nextPacket, playoutClock, nowNs)?.let { timing ->
                            ramp.feedTargetNs(nextPacket.presentationTimeUs, timing.targetTimeNs)
                                ?.let { targetNs -> decoderFeedDelayMs(targetNs, nowNs, aheadMs) }
                        } ?: 0L
                    } else if (presentFirstFrameImmediately && queuedToDecoderFrames.get() == 0) {
                        // First frame: feed it now.
                        0L
                    } else {
                        videoPacketFeedTarget(nextPacket, playoutClock, nowNs)?.let { timing ->
                            decoderFeedDelayMs(timing.targetTimeNs, nowNs, aheadMs)
                        } ?: 0L
                    }
                if (feedDelay > 0L) {
                    availableInputBuffers.addFirst(index)
                    // The buffer goes back to the front and one delayed drain is posted; drains
                    // before it fires return early.
                    delayedDrainPending = true
                    worker.postDelayed({
                        delayedDrainPending = false
                        drainInput()
                    }, feedDelay)
                    return
                }
                val decoderPacket = encodedFrames.poll()
                // poll is checked again because offer can empty the queue from the caller's thread
                // after the peek.
                if (decoderPacket == null) {
                    availableInputBuffers.addFirst(index)
                    return
                }
                // waitedNs is how long the frame sat in the queue; it goes into decoderWait.
                val (entry, waitedNs) = decoderPacket
                val input = if (BuildConfig.DEBUG) {
                    Trace.beginSection("video.decode.get-input")
                    try {
                        codec.getInputBuffer(index) ?: error("Required value was null.")
                    } finally {
                        Trace.endSection()
                    }
                } else {
                    codec.getInputBuffer(index) ?: error("Required value was null.")
                }
                input.clear()
                require(entry.payload.size <= input.remaining()) {
                    "Compressed frame is too large for decoder input (${entry.payload.size} bytes)"
                }
                input.put(entry.payload)
                // Config packets inside the stream keep the codec-config flag and are left out of
                // the latency, stall and frame counts below.
                val codecFlags =
                    if ((entry.flags and PACKET_FLAG_CODEC_CONFIG) != 0) {
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                    } else {
                        0
                    }
                if (BuildConfig.DEBUG) {
                    Trace.beginSection("video.decode.queue-input")
                    try {
                        debugStageTrace?.record(
                            stage = "decoder_input",
                            presentationTimeUs = entry.presentationTimeUs,
                            payloadBytes = entry.payload.size,
                        )
                        codec.queueInputBuffer(
                            index,
                            0,
                            entry.payload.size,
                            entry.presentationTimeUs,
                            codecFlags,
                        )
                    } finally {
                        Trace.endSection()
                    }
                } else {
                    debugStageTrace?.record(
                        stage = "decoder_input",
                        presentationTimeUs = entry.presentationTimeUs,
                        payloadBytes = entry.payload.size,
                    )
                    codec.queueInputBuffer(
                        index,
                        0,
                        entry.payload.size,
                        entry.presentationTimeUs,
                        codecFlags,
                    )
                }
                // Only real frames are timed for decode latency and stall detection; past 64
                // entries the oldest is dropped, so the 65th insert evicts the first.
                if (codecFlags == 0) {
                    decoderInputNs[entry.presentationTimeUs] = System.nanoTime()
                    if (decoderInputNs.size > MAX_TRACKED_DECODER_INPUTS) {
                        decoderInputNs.remove(decoderInputNs.keys.first())
                    }
                    stallDetector.onInputQueued(System.nanoTime())
                    inputsQueuedTotal++
                }
                decoderWait.recordNanos(waitedNs)
                if (codecFlags == 0) {
                    queuedToDecoderFrames.incrementAndGet()
                }
            }
        } catch (error: Exception) {
            fail(error)
        }
    }

    /** Pair a decoder output with the input time for adaptive playout. */
    internal fun recordDecodeLatency(presentationTimeUs: Long, outputNs: Long) {
        // An output whose time is not tracked, because it was evicted, is a config buffer or
        // predates a flush, adds no sample.
        val inputNs = decoderInputNs.remove(presentationTimeUs) ?: return
        // Inputs before this output are no longer candidate samples.
        val stale = decoderInputNs.entries.iterator()
        while (stale.hasNext()) {
            if (stale.next().key < presentationTimeUs) stale.remove()
        }
        // Latency in whole ms; input at 1_000_000_000 ns and output at 1_034_500_000 ns records 34
        // ms.
        decodeLatency.record((outputNs - inputNs) / NANOS_PER_MILLISECOND)
    }

    /** A drop poisons downstream references; restart only at an intra frame. */
    private fun restartAtRecoveryKeyFrame() {
        // Runs on the worker with input already blocked. A pending rebuild wins; otherwise the
        // codec is flushed and resumed, unless the watchdog asked for a rebuild or policy says
        // this decoder must be released instead of flushed.
        if (!running.get() || failure.get() != null) return
        val pending = pendingRebuild.getAndSet(null)
        if (pending != null) {
            rebuildDecoder(pending)
            return
        }
        val watchdogRequestedRebuild = forceRebuildOnRecovery.get()
        if (!watchdogRequestedRebuild && !CodecPolicy.releaseInsteadOfFlush(decoderName, policyTraits)) {
            try {
                // A flush voids every buffer index and drops queued inputs, so the local buffer,
                // timing and delayed-drain state goes with it.
                availableInputBuffers.clear()
                decoderInputNs.clear()
                delayedDrainPending = false
                // Codec configuration is queued again ahead of the keyframe.
                pendingCodecSpecificData.clear()
                pendingCodecSpecificData.addAll(formatTracker.currentCodecSpecificData())
                // Outputs deferred from before the flush are written off as discarded.
                if (releaseAtPlayout) {
                    deferredOutputGeneration += 1
                    deferredOutputDiscarded += deferredOutputCount.toLong()
                    deferredOutputCount = 0
                }
                presentationTiming?.let { timing ->
                    // The new generation is installed before the flush that
                    // discards old frames.
                    presentationGeneration += 1
                    timing.beginGeneration(presentationGeneration)
                }
                if (BuildConfig.DEBUG) {
                    Trace.beginSection("video.decode.flush")
                    try {
                        // In asynchronous mode a codec needs start() after flush; the posted
                        // resume calls it in a separate worker task.
                        codec.flush()
                    } finally {
                        Trace.endSection()
                    }
                } else {
                    codec.flush()
                }
                worker.post { resumeAfterRecoveryFlush() }
            } catch (error: Exception) {
                fail(error)
            }
            return
        }
        val reason = if (watchdogRequestedRebuild) "stall_rebuild" else "release_not_flush"
        Log.i(
            TAG,
            "BENCHMARK decoder_recovery: recovery=$reason " +
                "| decoder=$decoderName | mime=$mime",
        )
        // The tracker builds the recovery rebuild, labelled with the reason logged above.
        rebuildDecoder(formatTracker.recoveryRebuild(reason))
    }

    // Second half of a flush recovery; it runs as its own worker task after the flush call has
    // returned.
    private fun resumeAfterRecoveryFlush() {
        if (!running.get() || failure.get() != null) return
        try {
            // Cleared again before start, so only indices the restarted codec hands out are used.
            availableInputBuffers.clear()
            // The listener is installed again with the new generation only when a generation-aware
            // consumer exists; the rest of the listener's work does not use the generation.
            if (presentationTiming != null || debugStageTrace != null) {
                codec.setOnFrameRenderedListener(
                    createFrameRenderedListener(presentationGeneration),
                    worker,
                )
            }
            if (BuildConfig.DEBUG) {
                Trace.beginSection("video.decode.start")
                try {
                    codec.start()
                } finally {
                    Trace.endSection()
                }
            } else {
                codec.start()
            }
            // A rebuild that arrived during the flush runs before anything is queued.
            val pending = pendingRebuild.getAndSet(null)
            if (pending != null) {
                rebuildDecoder(pending)
                return
            }
            // Recovery is done: another restart may be posted and input flows again; the restored
            // config buffers go out first on the next drain.
            decoderRestartScheduled.set(false)
            decoderInputBlocked.set(false)
            Log.i(
                TAG,
                "Decoder recovery restored ${pendingCodecSpecificData.size} codec-config buffer(s) before the keyframe.",
            )
            drainInput()
            // Picks up a rebuild stored after the getAndSet above but before the flags were
            // cleared.
            rescheduleIfRebuildPending()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /** Schedules a restart when a rebuild was requested while the last one ran. */
    private fun rescheduleIfRebuildPending() {
        // The flag pair means only the first caller posts; input is blocked again first so no
        // frame reaches the codec that is about to be replaced.
        if (pendingRebuild.get() != null && decoderRestartScheduled.compareAndSet(false, true)) {
            decoderInputBlocked.set(true)
            worker.post { restartAtRecoveryKeyFrame() }
        }
    }

    /** Replaces the codec with one configured for [plan]; the previous
     *  decoder is tried first unless it has been excluded. */
    private fun rebuildDecoder(plan: DecoderFormatTracker.Rebuild) {
        // Runs on the worker. The old codec is stopped and released before a new one is opened,
        // and every failure ends in fail().
        if (!running.get() || failure.get() != null) return
        val startedNs = System.nanoTime()
        try {
            availableInputBuffers.clear()
            decoderInputNs.clear()
            delayedDrainPending = false
            // Nothing is replayed here, since the new codec gets its codec data through its
            // format.
            pendingCodecSpecificData.clear()
            if (releaseAtPlayout) {
                deferredOutputGeneration += 1
                deferredOutputDiscarded += deferredOutputCount.toLong()
                deferredOutputCount = 0
            }
            presentationTiming?.let { timing ->
                presentationGeneration += 1
                timing.beginGeneration(presentationGeneration)
            }
            val previous = codec
            val previousName = decoderName
            // Callbacks from the old codec no longer match the active attempt before it is
            // released, and any watchdog rebuild request is consumed here.
            activeAttempt = -1
            forceRebuildOnRecovery.set(false)
            releaseCodec("rebuild", previous, true)
            // Previous decoder first, then the candidate list without repeats, minus stalled
            // components; if that leaves nothing, every name is tried. With previous B, candidates
            // [A, B, C] and B excluded this gives [A, C]; with all three excluded it gives [B, A,
            // C].
            val fullOrder = (listOf(previousName) + candidateNames).distinct()
            val order = fullOrder.filter { !excludedDecoders.contains(it) }.ifEmpty { fullOrder }
            val opened = try {
                openFirstWorkingDecoder(
                    order,
                    videoFormat(plan.width, plan.height, plan.codecSpecificData),
                )
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "Decoder rebuild for ${plan.width}x${plan.height} failed (" +
                        "${error.javaClass.simpleName}: ${error.message}" +
                        "); retrying without codec configuration (the keyframe carries it in-band)",
                )
                // Second try with no codec data, relying on the key frame to carry it in-band; if
                // this also throws, the outer catch fails the decoder.
                openFirstWorkingDecoder(order, videoFormat(plan.width, plan.height, emptyList()))
            }
            codec = opened.codec
            decoderName = opened.name
            lowLatencyEnabled = opened.lowLatency
            formatRung = opened.rung
            Log.i(
                TAG,
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "decoder_rebuild: reason=${plan.reason} | to=${plan.width}x${plan.height} " +
                    "| csd=${plan.codecSpecificData.size} | decoder=${opened.name} (was $previousName) " +
                    "| ms=${(System.nanoTime() - startedNs) / NANOS_PER_MILLISECOND}",
            )
            // A rebuild asked for while this one ran is performed at once, before any input
            // reaches a codec that would be replaced.
            val next = pendingRebuild.getAndSet(null)
            if (next != null) {
                rebuildDecoder(next)
                return
            }
            decoderRestartScheduled.set(false)
            decoderInputBlocked.set(false)
            drainInput()
            rescheduleIfRebuildPending()
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Watchdog body on the worker. The detector is told the decoder is suspended while input is
    // blocked, a rebuild or restart is pending, or deferred outputs are held, since input is idle
    // on purpose then.
    private fun checkForStall() {
        val nowNs = System.nanoTime()
        logBehaviourIfDue(nowNs)
        val suspended =
            decoderInputBlocked.get() || pendingRebuild.get() != null ||
                decoderRestartScheduled.get() || deferredOutputCount > 0
        // The detector also learns whether frames are waiting and whether the codec has free input
        // buffers; null means no stall.
        val stall = stallDetector.check(
            nowNs,
            suspended,
            encodedFrames.peek() != null,
            availableInputBuffers.isNotEmpty(),
        ) ?: return
        // Reset so the same stall is not reported again on the next tick.
        stallDetector.reset(nowNs)
        // Another candidate counts only if its name differs from the current one, ignoring case,
        // and it is not excluded.
        val otherCandidate = candidateNames.any {
            !it.equals(decoderName, ignoreCase = true) && !excludedDecoders.contains(it)
        }
        // In-process recovery is allowed only with stallRecovery on and stalls not handed to the
        // caller.
        val action = stallEscalation.next(stallRecovery && !stallRestartsCaller, otherCandidate)
        if (stallLogLines < 5) {
            stallLogLines++
            val actionLabel =
                if (stallRestartsCaller) "call_restart" else action.name.lowercase(Locale.ROOT)
            Log.w(
                TAG,
                "BENCHMARK decoder_stall: kind=${stall.kind.label} | decoder=$decoderName " +
                    "| unanswered=${stall.unanswered} | ageMs=${stall.ageMs} " +
                    "| inputs=$inputsQueuedTotal | outputs=$outputsTotal " +
                    "| rendered=${actuallyRenderedFrames.get()} | stalls=${stallEscalation.stallCount} " +
                    "| action=$actionLabel | recovery=${if (stallRecovery) "on" else "off"} | mime=$mime",
            )
        }
        when (action) {
            DecoderStallEscalation.Action.LOG_ONLY,
            DecoderStallEscalation.Action.GIVE_UP -> Unit
            DecoderStallEscalation.Action.REBUILD_SAME -> startStallRecovery(false)
            DecoderStallEscalation.Action.EXCLUDE_AND_REBUILD -> startStallRecovery(true)
        }
        // In hand-back mode input is blocked and the stall is delivered through the frame queue as
        // a DecoderStalledException.
        if (stallRestartsCaller) {
            decoderInputBlocked.set(true)
            encodedFrames.reportStall(
                DecoderStalledException(
                    "Video decoder $decoderName stalled (${stall.kind.label}, ${stall.ageMs} ms)",
                ),
            )
        }
    }

    // Arms a rebuild for the next key frame: offer treats that key frame as a recovery key frame,
    // and restartAtRecoveryKeyFrame sees forceRebuildOnRecovery and rebuilds instead of flushing.
    // Queued frames are dropped so decoding resumes from that key frame.
    private fun startStallRecovery(excludeComponent: Boolean) {
        if (excludeComponent) {
            excludedDecoders.add(decoderName)
        }
        forceRebuildOnRecovery.set(true)
        decoderInputBlocked.set(true)
        resetAtRecoveryKeyFrame.set(true)
        encodedFrames.resetForDiscontinuity()
        beginRecovery()
    }

    // Called from each watchdog tick but logs at most every ten seconds and only when a
    // low-latency switch is on; -1 means no decode latency sample yet.
    private fun logBehaviourIfDue(nowNs: Long) {
        if (!lowLatencyLadder && !realtimePriority) return
        if (behaviourLogNs != 0L && nowNs - behaviourLogNs < DECODER_BEHAVIOUR_LOG_NS) return
        behaviourLogNs = nowNs
        Log.i(
            TAG,
            "BENCHMARK decoder_behaviour: decoder=$decoderName | formatKeys=$formatRung " +
                "| inputs=$inputsQueuedTotal | outputs=$outputsTotal " +
                "| submitted=${submittedForRenderFrames.get()} | rendered=${actuallyRenderedFrames.get()} " +
                "| decodeP99Ms=${decodeLatency.p99Ms() ?: -1L} | basis=decoder-callbacks",
        )
    }

    internal fun fail(error: Throwable) {
        // Only the first error is stored and logged; later ones are dropped.
        if (failure.compareAndSet(null, error)) {
            Log.e(TAG, "Video decoder $decoderName failed", error)
        }
    }

    // Only for Annex B streams. The first call starts the clock; after that it logs every ten
    // seconds, or at once when final. Percentiles are read on the worker, and nothing is logged
    // before decode latency has samples.
    private fun logDecoderHoldIfDue(isFinal: Boolean) {
        if (auGate == null) return
        val nowNs = System.nanoTime()
        if (hcHoldLogNs == 0L) {
            hcHoldLogNs = nowNs
        }
        if (!isFinal && nowNs - hcHoldLogNs < DECODER_HOLD_LOG_INTERVAL_NS) return
        hcHoldLogNs = nowNs
        worker.post {
            val p50 = decodeLatency.percentileMs(50) ?: return@post
            val p95 = decodeLatency.percentileMs(95) ?: return@post
            Log.i(
                TAG,
                "BENCHMARK decoder_hold: codec=$hcLabel | p50_ms=$p50 | p95_ms=$p95 " +
                    "| decoder=$decoderName | lowLatency=$lowLatencyEnabled " +
                    "| formatKeys=$formatRung | final=$isFinal",
            )
        }
    }

    override fun close() {
        close(true)
    }

    fun closeWithoutWaiting() {
        close(false)
    }

    private fun close(waitForRelease: Boolean) {
        // Only the first call gets past here; running goes false before anything else, so
        // callbacks and worker tasks stop doing work.
        if (!running.getAndSet(false)) return
        if (recovering.getAndSet(false)) {
            onRecoveryStateChanged(false)
        }
        encodedFrames.clear()
        // Drops pending drains, restarts, rebuild posts and watchdog ticks.
        worker.removeCallbacksAndMessages(null)
        // Queued after the pending work is cleared, ahead of the release.
        logDecoderHoldIfDue(true)
        val release = {
            if (releaseAtPlayout) {
                deferredOutputGeneration += 1
                deferredOutputDiscarded += deferredOutputCount.toLong()
                deferredOutputCount = 0
            }
            releaseCodec("close", codec, true)
            if (presentationTiming != null) {
                reportPresentationTiming(true)
            }
        }
        // On the worker the release runs inline, since waiting on a task posted to this same
        // thread would block it. From any other thread it is posted and, when waiting is asked
        // for, awaited for up to two seconds.
        if (Looper.myLooper() == workerThread.looper) {
            release()
        } else {
            val released = CountDownLatch(1)
            worker.post {
                release()
                released.countDown()
            }
            if (waitForRelease) {
                runCatching { released.await(2L, TimeUnit.SECONDS) }
            }
        }
        // quitSafely still runs messages already due, so the posted release runs before the looper
        // stops.
        workerThread.quitSafely()
        debugStageTrace?.close()
    }

    // Result of a successful open: the codec, its name, its position in the candidate list,
    // whether its rung asked for low latency, and the rung label.
    private class OpenedDecoder(
        val codec: MediaCodec,
        val name: String,
        val index: Int,
        val lowLatency: Boolean,
        val rung: String = "legacy",
    )

    private companion object {
        const val TAG = "BluetoothVideo"
        /**
         * Watchdog tick period, configure hang and slow limits, and the 4 MiB frame ceiling.
         */
        const val DECODER_STALL_CHECK_MS = 500L
        const val CONFIGURE_HANG_WATCH_MS = 5_000L
        const val CONFIGURE_SLOW_THRESHOLD_MS = 800L
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val MAX_FRAME_BYTES = 4 * 1024 * 1024
        /**
         * Queue wait used when the caller passes no queueWaitNs.
         */
        const val DEFAULT_QUEUE_WAIT_NS = 5_000_000_000L
        const val CODEC_ID_AV1 = 3
        /**
         * Packet flag bits; the top-level helpers test the same bits as the literals 1 and 2.
         */
        const val PACKET_FLAG_CODEC_CONFIG = 1
        const val PACKET_FLAG_KEY_FRAME = 2
        const val PACKET_FLAG_DISCONTINUITY = 0x20
    }
}

/**
 * Minimum lead, in ms, by which a frame is queued to the decoder ahead of its render time.
 * The adaptive lead never drops below this value.
 */
const val DECODER_FEED_AHEAD_MS = 80L

private const val MIN_DECODE_LATENCY_SAMPLES = 8

/**
 * Added to the measured decode p99 to form the lead.
 */
const val DECODER_FEED_AHEAD_MARGIN_MS = 20L

/**
 * Kept between the lead and the playout delay, so the lead cannot use up the whole delay.
 */
const val DECODER_FEED_AHEAD_SAFETY_MS = 50L

/**
 * Codec ids follow videoDecoderMime. An empty list gives an empty result for every codec.
 */
internal fun decoderCodecSpecificData(
    codecId: Int,
    codecSpecificData: List<ByteArray>
): List<ByteArray> = when (codecId) {
    // AV1 keeps only the latest sequence header.
    3 -> codecSpecificData.takeLast(1)
    // AVC and HEVC keep every entry in order, each one copied.
    5,
    4 -> codecSpecificData.map(ByteArray::copyOf)
    else -> codecSpecificData.fold(mutableListOf()) { deduplicated, csd ->
        if (deduplicated.none { it.contentEquals(csd) }) {
            // Other codecs drop byte-identical repeats while keeping first-seen order; the kept
            // arrays are the caller's own, not copies.
            deduplicated += csd
        }
        deduplicated
    }
}

internal fun initialCodedSize(
    header: StreamProtocol.Header,
    firstPacket: StreamProtocol.Packet?,
    codecSpecificData: List<ByteArray>
): Pair<Int, Int> {
    // Only a video key-frame first packet that is not codec config is parsed; anything else, or a
    // parse that yields null, falls back to the header size.
    val firstKeyFrame = firstPacket
        ?.takeIf { !it.isAudio && it.flags and 2 != 0 }
        ?.takeIf { it.flags and 1 == 0 }
    // Fall back to the header size when the key frame doesn't yield one.
    return firstKeyFrame
        ?.let {
            CodedVideoSize.ofKeyFrame(
                header.codecId,
                it.payload,
                codecSpecificData
            )
        }
        ?: (header.width to header.height)
}

/**
 * Codec ids to decoder MIME types; null means unsupported and makes the decoder constructor give
 * up.
 */
internal fun videoDecoderMime(codecId: Int): String? = when (codecId) {
    5 -> MediaFormat.MIMETYPE_VIDEO_HEVC
    4 -> MediaFormat.MIMETYPE_VIDEO_AVC
    2 -> MediaFormat.MIMETYPE_VIDEO_VP9
    3 -> MediaFormat.MIMETYPE_VIDEO_AV1
    else -> null
}

/**
 * Parameter sets taken from the first packet when it is a video key frame, used only as
 * initialization fallback material.
 */
internal fun hcFirstKeyFrameCsd(
    codec: AnnexBCodec,
    header: StreamProtocol.Header,
    firstPacket: StreamProtocol.Packet?
): List<ByteArray>? = firstPacket
    ?.takeIf { !it.isAudio && it.flags and 2 != 0 }
    ?.let {
        // Null when the first packet is missing, audio or not a key frame, or when the gate finds
        // no parameter sets in it.
        AccessUnitGate.keyFrameSets(
            codec,
            it.payload,
            header.width,
            header.height
        )?.csd()
    }

/**
 * Codec-config packets (bit 1) get no timing; any other packet gets the clock's timing, with an
 * optional growth limit passed through.
 */
internal fun videoPacketPlayoutTiming(
    packet: StreamProtocol.Packet,
    playoutClock: MediaPlayoutClock,
    nowNs: Long,
    growthLimitMs: Long? = null
): MediaPlayoutTiming? =
    if (packet.flags and 1 != 0) {
        // Codec configuration is stream setup, not display content.
        null
    } else {
        playoutClock.timing(packet.presentationTimeUs, nowNs, growthLimitMs)
    }

/**
 * Same codec-config rule, but asks the clock for the feed target that drainInput subtracts the
 * lead from.
 */
internal fun videoPacketFeedTarget(
    packet: StreamProtocol.Packet,
    playoutClock: MediaPlayoutClock,
    nowNs: Long
): MediaPlayoutTiming? =
    if (packet.flags and 1 != 0) null
    else playoutClock.targetFor(packet.presentationTimeUs, nowNs)

/**
 * The lead is decode p99 plus 20 ms, capped at playout delay minus 50 ms, with 80 ms as the floor.
 * A p99 of 100 with a 200 ms delay gives min(120, 150) = 120; with a 100 ms delay it gives
 * min(120, 50) = 50, raised to 80.
 */
internal fun adaptiveDecoderFeedAheadMs(
    decodeP99Ms: Long?,
    playoutDelayMs: Long
): Long {
    val measuredLeadMs = (decodeP99Ms ?: 0L) + DECODER_FEED_AHEAD_MARGIN_MS
    val cappedAtTargetDelay = playoutDelayMs - DECODER_FEED_AHEAD_SAFETY_MS
    return max(DECODER_FEED_AHEAD_MS, min(measuredLeadMs, cappedAtTargetDelay))
}

/**
 * ms to sleep before enqueuing a frame whose render target is [targetTimeNs], keeping it tucked
 * [decodeAheadMs] before that instant; 0 when it's already inside that window and should be queued now.
 */
internal fun decoderFeedDelayMs(targetTimeNs: Long, nowNs: Long, decodeAheadMs: Long = DECODER_FEED_AHEAD_MS): Long {
    // Rounds up to whole ms; a target 200 ms away with an 80 ms lead gives 120, 1 ns over the
    // window gives 1, and any target at or inside the window gives 0.
    val aheadNs = targetTimeNs - nowNs - decodeAheadMs * 1_000_000L
    return if (aheadNs > 0L) (aheadNs + 999_999L) / 1_000_000L else 0L
}

/** Codec input buffers the planned frames in one feed-ahead window need, plus a small fixed reserve. */
internal fun plannedDecoderQueueDepth(fps: Int, playbackDelayMs: Long): Int =
    ceil(fps * (playbackDelayMs - DECODER_FEED_AHEAD_MS).coerceAtLeast(0L) / 1000.0).toInt() + 3

/**
 * Cap on decoderInputNs entries.
 */
private const val MAX_TRACKED_DECODER_INPUTS = 64

/**
 * The crop rectangle wins when all four keys exist; its edges are inclusive, so left 0 and right
 * 1919 give 1920. Otherwise width and height are used, and a missing key throws and yields null.
 */
internal fun decodedOutputSize(format: MediaFormat): Pair<Int, Int>? = try {
    if (
        format.containsKey(MediaFormat.KEY_CROP_RIGHT) &&
        format.containsKey(MediaFormat.KEY_CROP_LEFT) &&
        format.containsKey(MediaFormat.KEY_CROP_BOTTOM) &&
        format.containsKey(MediaFormat.KEY_CROP_TOP)
    ) {
        validOutputSize(
            format.getInteger(MediaFormat.KEY_CROP_RIGHT) -
                format.getInteger(MediaFormat.KEY_CROP_LEFT) + 1,
            format.getInteger(MediaFormat.KEY_CROP_BOTTOM) -
                format.getInteger(MediaFormat.KEY_CROP_TOP) + 1
        )
    } else {
        validOutputSize(
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT)
        )
    }
} catch (_: Throwable) {
    // Missing or invalid format fields mean the output geometry is unknown.
    null
}

/**
 * A zero or negative side makes the size unknown.
 */
internal fun validOutputSize(width: Int, height: Int): Pair<Int, Int>? =
    if (width > 0 && height > 0) width to height else null

/**
 * Ten-second interval for decoder_hold logs, and below it the same for decoder_behaviour logs.
 */
private const val DECODER_HOLD_LOG_INTERVAL_NS = 10_000_000_000L

private const val DECODER_BEHAVIOUR_LOG_NS = 10_000_000_000L
