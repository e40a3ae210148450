/*
 * Receives a live call's media stream and turns it into decoded audio and rendered video, plus
 * link-quality figures for the sender. setHeader must run exactly once before any offer; it
 * creates the playout clocks and may prewarm a video codec. Each offer routes a packet to a
 * rotation update, a codec-config buffer, the lazily built Opus decoder, or the lazily built
 * surface video decoder. Decoder stalls and recoverable codec errors drop the decoder, carry its
 * config forward and wait for a key frame. Arrival lateness feeds three max trackers, each drained
 * by a different reader, and a log report is written every two seconds; offer and close share one
 * lock.
 */
package com.example.bluetoothtest

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong

/**
 * onVideoFormat fires on the header, on rotation packets and on coded-size changes;
 * onKeyFrameNeeded fires while waiting for a surface, after decoder restarts, when the decoder
 * queue asks for one, and when the remote camera is enabled.
 */
internal class PrivateCallMediaReceiver(
    private val surfaceProvider: () -> Surface?,
    private val playbackDelayProfile: PlaybackDelayProfile,
    private val transport: BluetoothTransportOption,
    private val onVideoFormat: (StreamProtocol.Header) -> Unit,
    private val onRemoteVideoActive: (Boolean) -> Unit,
    private val onKeyFrameNeeded: () -> Unit,
    private val onStatus: (String) -> Unit,
    private val debugMediaTrace: DebugMediaTrace? = null,
    private val debugCallId: String? = null,
    private val debugTraceContext: Context? = null,
    private val debugTraceSession: String? = null,
    /** Optional growth limit for video playout timing; null = standard. */
    private val videoGrowthLimitMs: Long? = null,
) : Closeable {
    /**
     * Set once by setHeader and afterwards only replaced by copies with a new rotation or coded
     * size; it never returns to null, so offer throws only before the first header.
     */
    private var header: StreamProtocol.Header? = null
    /**
     * Codec config packets gathered until a decoder exists; after a video decoder restart this
     * list is refilled from the old decoder's current config, so the new one starts with it.
     */
    private val videoConfig = mutableListOf<ByteArray>()
    private val audioConfig = mutableListOf<ByteArray>()
    /**
     * Null before the first decodable packet and again after each stall or codec-error restart;
     * offerVideo rebuilds it on demand.
     */
    private var decoder: VideoStreamDecoder? = null
    /**
     * Only set when prewarming is on and the codec maps to a MIME type.
     */
    private var preparedDecoder: PreparedDecoderComponent<MediaCodec>? = null
    private var audioDecoder: OpusAudioDecoder? = null
    private var playoutClock: MediaPlayoutClock? = null
    // Audio's own playout clock when callAudioOwnClock is on; null means audio uses playoutClock.
    private var audioPlayoutClock: MediaPlayoutClock? = null
    private var firstVideoMarked = false
    // Decides whether a video packet is decoded, skipped, or answered with a key-frame request
    // while the output surface is not ready.
    private val surfaceWait = VideoSurfaceWait()
    /**
     * Dropped frames from decoders already thrown away, added to the live decoder's count so debug
     * totals survive restarts.
     */
    private var debugPriorDecoderDrops: Long = 0
    private val videoStallRestart =
        CallVideoStallRestart(
            enabled = DebugTunables.callVideoRestart,
            onStatus = { onStatus(it) },
            onKeyFrameNeeded = { onKeyFrameNeeded() },
            onRemoteVideoActive = { onRemoteVideoActive(it) },
            log = { Log.w("BluetoothVideo", (if (com.example.bluetoothtest.BuildConfig.DEBUG) "BENCHMARK " else "") + it) },
        )
    /**
     * Codec-error restarts so far; passed to the recovery check and never reset.
     */
    private var videoDecoderRecoveryAttempts = 0
    /**
     * Set after a codec-error restart, or when the stall handler asks for it; the next key frame
     * clears it.
     */
    private var awaitingVideoRecoveryKeyFrame = false
    /**
     * Once true, offer ignores packets and close does nothing more.
     */
    private var closed = false
    /**
     * Counts payloads of decoded and stale-dropped audio and of video that reached the decoder
     * step; config and rotation packets, and video skipped before that step, are not counted.
     */
    private var bytes = 0L
    private var videoPackets = 0L
    private var audioPackets = 0L
    /**
     * Starts at construction time, so the first report comes two seconds after the receiver is
     * built.
     */
    private var lastReportNs = System.nanoTime()
    private var lastReportBytes = 0L
    // Per-report-window video arrival statistics: inter-arrival gaps, lead ahead of the
    // playout target, and lateness.
    private val videoArrivalInterval = RollingLatencyStats()
    private val videoArrivalLead = RollingLatencyStats()
    private val videoArrivalLateness = RollingLatencyStats()
    /**
     * Max lateness since the last link report; takeLinkReport resets it to zero.
     */
    private val windowMaxLatenessMs = AtomicLong()
    // Max arrival lateness in the current report window, for the media-age log.
    private val windowLateMaxForAgeMs = AtomicLong()
    /**
     * Zero means no timed arrival yet, so the first interval is recorded only from the second
     * timed packet.
     */
    private var lastVideoArrivalNs = 0L
    /**
     * Decides per audio packet whether it is too old to play, using the profile's adaptive maximum
     * delay.
     */
    private val staleAudio =
        CallStaleAudio(DebugTunables.callStaleAudioDrop, playbackDelayProfile.adaptiveMaxDelayMs) {
            Log.i("BluetoothVideo", it)
        }

    // Returns the max video arrival lateness since the last call, or null when none was recorded.
    fun takeReverseLateMaxMs(): Long? =
        reverseLateMaxMs.getAndSet(-1L).takeIf { it >= 0 }

    /**
     * Starts at -1 so a caller can tell 'nothing recorded' apart from a real lateness of 0.
     */
    private val reverseLateMaxMs = AtomicLong(-1L)
    /**
     * Builds the periodic report for the sender. addedDelayMs is the larger of the clock's added
     * delay and this window's max lateness, clamped to 0..65535; for example, 40 ms added and 120
     * ms late gives 120. Before setHeader there is no clock, so linkLate is false and only window
     * lateness counts.
     */
    fun takeLinkReport(arrivalKbps: Int): LinkCapacityReport {
        val clock = playoutClock
        val winMaxMs = windowMaxLatenessMs.getAndSet(0L)
        return LinkCapacityReport(
            arrivalKbps = arrivalKbps,
            linkLate = clock?.saturated == true,
            addedDelayMs = maxOf(clock?.addedDelayMs ?: 0L, winMaxMs).coerceIn(0, 65535).toInt(),
        )
    }

    /**
     * Throws IllegalArgumentException on a second header. With callAudioOwnClock on, video gets a
     * clock with no recovery policy and audio gets its own clock holding the policy; otherwise one
     * shared clock holds it.
     */
    fun setHeader(value: StreamProtocol.Header) {
        require(header == null) { "The peer sent more than one call stream header" }
        header = value
        val recovery = CallFastRecovery.forProfile(playbackDelayProfile, DebugTunables.callFastRecovery) { if (BuildConfig.DEBUG) Log.i("BluetoothVideo", it) }
        // The recovery policy goes to the audio clock when audio owns one, otherwise to the shared clock.
        playoutClock =
            playbackDelayProfile.newPlayoutClock(
                recoveryPolicy = if (DebugTunables.callAudioOwnClock) null else recovery,
            )
        audioPlayoutClock =
            if (DebugTunables.callAudioOwnClock) {
                playbackDelayProfile.newPlayoutClock(
                    recoveryPolicy = recovery,
                )
            } else {
                null
            }
        onVideoFormat(value)
        // Create the video decoder ahead of the first frame.
        if (DebugTunables.callPrewarm) prepareDecoderComponent(value)
        onStatus("Remote ${VideoCodecMap.label(value.codecId)} ${value.displayWidth}x${value.displayHeight}/${value.fps} with Opus audio")
    }

    /**
     * Allocation runs on its own thread: it tries the private-call preferred decoder name, then
     * the platform's match for the format, and yields nothing when neither finds a decoder.
     * offerVideo later takes the codec by name through the preallocated hook.
     */
    private fun prepareDecoderComponent(value: StreamProtocol.Header) {
        val mime = videoDecoderMime(value.codecId) ?: return
        preparedDecoder =
            PreparedDecoderComponent(
                runAsync = { block -> Thread(block, "CallDecoderPrewarm").start() },
                allocate = {
                    val name = privateCallPreferredDecoderName(
                        value.codecId, privateCallStackFingerprint(),
                    ) ?: MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(
                        MediaFormat.createVideoFormat(mime, value.width, value.height),
                    )
                    name?.let { it to MediaCodec.createByCodecName(it) }
                },
                release = { it.release() },
                log = { Log.i("BluetoothVideo", it) },
            ).also { it.prepare() }
    }

    /**
     * Shares the lock with close, so a packet is never handled during teardown; packets after
     * close are ignored, and a packet before the header throws IllegalStateException.
     */
    @Synchronized
    fun offer(received: StreamProtocol.Packet) {
        if (closed) return
        val activeHeader = checkNotNull(header) { "Call media arrived before its stream header" }
        // The trace records only video packets that have neither the 0x01 config bit nor the 0x04
        // rotation bit set.
        val packet = StreamProtocol.verifyAndStripDebugIntegrity(received).packet
        if (!packet.isAudio && packet.flags and 0x05 == 0) {
            debugMediaTrace?.record(packet.presentationTimeUs, packet.flags, packet.payload, null, null, null, null, "authenticated")
        }
        if (packet.isAudio) {
            offerAudio(activeHeader, packet)
        } else if (packet.flags and 0x04 != 0) {
            // Rotation packets only change the header and notify the UI; they never reach the
            // decoder.
            val updated = activeHeader.copy(rotationDegrees = StreamProtocol.decodeDisplayRotation(packet))
            header = updated
            onVideoFormat(updated)
        } else if (packet.flags and 0x01 != 0 && decoder == null) {
            VideoCodecMap.requireNoCodecConfig(activeHeader.codecId, packet.flags)
            CodecConfigBudget.add(videoConfig, packet.payload)
        } else {
            offerVideo(activeHeader, packet)
        }
        // Runs after every packet, including ignored ones, so reports keep their cadence.
        reportIfDue()
    }

    /**
     * Does nothing once the stall handler has stopped video; enabling also asks for a key frame so
     * decoding can resume. It does not take the lock that offer holds.
     */
    fun setRemoteCameraEnabled(enabled: Boolean) {
        if (videoStallRestart.videoStopped) return
        onRemoteVideoActive(enabled)
        if (enabled) onKeyFrameNeeded()
    }

    /**
     * Config packets that arrive after the Opus decoder exists are dropped, since it was built
     * with the earlier config.
     */
    private fun offerAudio(activeHeader: StreamProtocol.Header, packet: StreamProtocol.Packet) {
        require(activeHeader.hasAudio) { "Peer sent undeclared call audio" }
        if (packet.flags and 0x01 != 0) {
            if (audioDecoder == null) CodecConfigBudget.add(audioConfig, packet.payload)
            return
        }
        // Uses audio's own clock when one exists, else the shared clock; both were created by
        // setHeader.
        val audioPlayoutClock = audioPlayoutClock ?: requireNotNull(playoutClock)
        val timing = audioPlayoutClock.timing(packet.presentationTimeUs)
        val nowMs = System.nanoTime() / 1_000_000
        // A stale packet is dropped but its bytes still count, so the bitrate reflects arrival
        // rather than playback; audioPackets is not incremented.
        if (staleAudio.onAudio(nowMs, packet.presentationTimeUs, timing.latenessMs) == CallStaleAudio.Decision.DROP) {
            bytes += packet.payload.size
            return
        }
        // The Opus decoder is built on the first non-config audio packet. The camera-first wait
        // can block up to 1500 ms while holding the offer lock; on timeout it only logs and opens
        // audio anyway.
        val active =
            audioDecoder ?: (
                try {
                    // Optionally give the camera a head start before opening audio.
                    if (DebugTunables.callCameraFirst && !CallAudioOpenGate.shared.await(1500L)) {
                        Log.i("BluetoothVideo", "BENCHMARK call_audio_open_wait: event=timeout | waitedMs=1500")
                    }
                    OpusAudioDecoder(
                        activeHeader,
                        audioConfig,
                        playbackDelayProfile,
                        audioPlayoutClock,
                        holdResourcesForExpectedVideo = true,
                        debugTraceContext = debugTraceContext,
                        debugTraceSession = debugTraceSession,
                        continuousConceal = DebugTunables.callAudioConceal,
                    )
                } catch (error: InterruptedException) {
                    throw error
                } catch (error: LocalMediaPipelineException) {
                    throw error
                } catch (error: Exception) {
                    throw LocalMediaPipelineException(LocalMediaStage.AUDIO_DECODER_SETUP, error)
                }
            ).also {
                audioDecoder = it
            }
        try {
            active.offer(packet)
        } catch (error: InterruptedException) {
            throw error
        } catch (error: LocalMediaPipelineException) {
            throw error
        } catch (error: Exception) {
            throw LocalMediaPipelineException(LocalMediaStage.AUDIO_PIPELINE, error)
        }
        audioPackets++
        bytes += packet.payload.size
    }

    /**
     * Order matters: stop and key-frame checks, first-frame mark, arrival stats, lazy decoder
     * creation, then decoding with stall or codec-error recovery.
     */
    private fun offerVideo(activeHeader: StreamProtocol.Header, packet: StreamProtocol.Packet) {
        if (videoStallRestart.videoStopped) return
        if (awaitingVideoRecoveryKeyFrame && packet.flags and 0x02 == 0) {
            // After a decoder restart, only a key frame can resume decoding.
            return
        }
        // Reached only by a key frame or when no wait was pending, so clearing here ends the wait.
        awaitingVideoRecoveryKeyFrame = false
        if (!firstVideoMarked) {
            firstVideoMarked = true
            CallJoinStages.mark(CallJoinStage.FIRST_FRAME_RECEIVED, "keyFrame=${packet.flags and 0x02 != 0}")
        }
        val playoutClock = requireNotNull(playoutClock)
        val nowNs = System.nanoTime()
        // Returns null for packets without timing, and those add nothing to the arrival
        // statistics.
        val arrivalTiming =
            videoPacketPlayoutTiming(
                packet,
                playoutClock,
                nowNs,
                videoGrowthLimitMs,
            )
        if (arrivalTiming != null) {
            if (lastVideoArrivalNs > 0) videoArrivalInterval.recordNanos(nowNs - lastVideoArrivalNs)
            lastVideoArrivalNs = nowNs
            videoArrivalLead.recordNanos(arrivalTiming.targetTimeNs - nowNs)
            // Lateness is kept in milliseconds and converted to nanoseconds for the rolling
            // recorder.
            videoArrivalLateness.recordNanos(arrivalTiming.latenessMs * 1_000_000L)
            // The same lateness feeds three max trackers: the link report, the debug media-age log
            // and takeReverseLateMaxMs, so each reader sees its own window.
            windowMaxLatenessMs.accumulateAndGet(arrivalTiming.latenessMs) { a, b -> maxOf(a, b) }
            windowLateMaxForAgeMs.accumulateAndGet(arrivalTiming.latenessMs) { a, b -> maxOf(a, b) }
            reverseLateMaxMs.accumulateAndGet(arrivalTiming.latenessMs) { a, b -> maxOf(a, b) }
        }
        val active = decoder ?: run {
            val surface = surfaceProvider()
            // Once packets were skipped, only a key frame may open the decoder.
            val surfaceUsable = surface != null && (packet.flags and 0x02 != 0 || surfaceWait.skipped == 0L)
            // While this says skip, the packet is neither decoded nor counted, and the skip count
            // later forces a key frame before the decoder may open.
            when (surfaceWait.onVideoPacket(surfaceUsable, System.nanoTime())) {
                VideoSurfaceWait.Action.SKIP -> return
                VideoSurfaceWait.Action.SKIP_AND_REQUEST_KEY_FRAME -> {
                    Log.i("BluetoothVideo", "BENCHMARK call_video_surface: event=waiting | surface=${surface != null} | skipped=${surfaceWait.skipped}")
                    onKeyFrameNeeded()
                    return
                }
                VideoSurfaceWait.Action.DECODE -> {
                    if (surfaceWait.skipped > 0) {
                        Log.i("BluetoothVideo", "BENCHMARK call_video_surface: event=ready | skipped=${surfaceWait.skipped}")
                    }
                }
            }
            // When a preferred decoder name exists, the request is marked for software protection;
            // otherwise no special request is made.
            val preferredDecoder = privateCallPreferredDecoderName(activeHeader.codecId, privateCallStackFingerprint())
            (
                try {
                    VideoStreamDecoder(
                        header = activeHeader,
                        surface = requireNotNull(surface),
                        codecSpecificData = videoConfig,
                        playbackDelayProfile = playbackDelayProfile,
                        playoutClock = playoutClock,
                        preferredDecoderName = preferredDecoder,
                        decoderRequest = if (preferredDecoder != null) DecoderRequest.SOFTWARE_PROTECTION else DecoderRequest.NONE,
                        queueCapacity = privateCallVideoQueueCapacity(activeHeader.fps, playbackDelayProfile, transport, privateCallStackFingerprint()),
                        debugTraceSession = debugTraceSession,
                        presentFirstFrameImmediately = DebugTunables.callFirstFrameNow,
                        firstFrameRamp = DebugTunables.callFirstFrameRamp,
                        firstPacket = packet,
                        onCodedSizeChanged = { w, h -> followCodedSize(w, h) },
                        // Hands out the prewarmed codec when one is ready.
                        preallocated = preparedDecoder?.let { prepared -> { name: String -> prepared.take(name) } },
                        onFirstDecoded = { CallJoinStages.mark(CallJoinStage.FIRST_FRAME_DECODED) },
                        stallRestartsCaller = videoStallRestart.enabled,
                        queueWaitNs = videoStallRestart.queueWaitNs,
                        stallExcludedDecoders = videoStallRestart.excludedDecoders,
                    )
                } catch (error: InterruptedException) {
                    throw error
                } catch (error: LocalMediaPipelineException) {
                    throw error
                } catch (error: Exception) {
                    throw LocalMediaPipelineException(LocalMediaStage.VIDEO_DECODER_SETUP, error)
                }
            ).also {
                decoder = it
                // The decoder may report a coded size different from the header; the header then
                // follows it and the UI is told.
                if (it.codedWidth != activeHeader.width || it.codedHeight != activeHeader.height) {
                    followCodedSize(it.codedWidth, it.codedHeight)
                }
                // Reports whether the preferred decoder was actually obtained, compared without
                // regard to case.
                preferredDecoder?.let { wanted ->
                    onStatus(
                        if (it.decoderName.equals(wanted, ignoreCase = true)) {
                            "Private-call compatibility using software VP9 decoder " + it.decoderName
                        } else {
                            "Private-call compatibility asked for $wanted; decoding with " + it.decoderName
                        },
                    )
                }
                // Signalled each time a decoder is built, including after every restart.
                onRemoteVideoActive(true)
            }
        }
        try {
            active.offer(packet)
        } catch (error: DecoderStalledException) {
            if (!videoStallRestart.handles(error)) {
                throw LocalMediaPipelineException(LocalMediaStage.VIDEO_DECODER, error)
            }
            if (com.example.bluetoothtest.BuildConfig.DEBUG) {
                debugPriorDecoderDrops += active.stats().queue.droppedFrames
            }
            decoder = null
            videoConfig.clear()
            videoConfig.addAll(active.currentCodecSpecificData())
            awaitingVideoRecoveryKeyFrame =
                videoStallRestart.onStall(
                    stall = error,
                    decoderName = active.decoderName,
                    renderedFrames = active.renderedFrames,
                    closeDecoder = { active.closeWithoutWaiting() },
                )
        } catch (error: IllegalStateException) {
            // Only an IllegalStateException caused by a codec error can be recovered, and only if
            // the policy allows it for this decoder, attempt count, recoverability and device;
            // anything else ends the pipeline.
            val codecError = error.cause as? MediaCodec.CodecException
            if (codecError == null || !canRecoverPrivateCallVideoDecoderFailure(
                    decoderName = active.decoderName,
                    recoveryAttempts = videoDecoderRecoveryAttempts,
                    recoverable = codecError.isRecoverable,
                    traits = DeviceTraits.current(),
                )
            ) {
                throw LocalMediaPipelineException(LocalMediaStage.VIDEO_DECODER, error)
            }
            videoDecoderRecoveryAttempts++
            if (com.example.bluetoothtest.BuildConfig.DEBUG) {
                debugPriorDecoderDrops += active.stats().queue.droppedFrames
            }
            decoder = null
            awaitingVideoRecoveryKeyFrame = true
            videoConfig.clear()
            videoConfig.addAll(active.currentCodecSpecificData())
            // This path closes the old decoder and waits, unlike the stall path, before asking the
            // sender for a fresh key frame.
            active.close()
            Log.w(
                "BluetoothVideo",
                "Call video decoder restart $videoDecoderRecoveryAttempts " +
                    "(recoverable=${codecError.isRecoverable}, " +
                    "transient=${codecError.isTransient}); waiting for a fresh keyframe",
                error,
            )
            onStatus("Recovering remote video; audio and call remain connected")
            onKeyFrameNeeded()
        }
        // Counted even when this packet triggered a restart, since it did reach a decoder.
        videoPackets++
        bytes += packet.payload.size
    }

    /**
     * Does nothing without a header or when the size already matches, so repeated reports cause no
     * extra format callbacks.
     */
    private fun followCodedSize(width: Int, height: Int) {
        val current = header ?: return
        if (current.width == width && current.height == height) return
        val updated = current.copy(width = width, height = height)
        header = updated
        onVideoFormat(updated)
    }

    /**
     * Reports at most every METRICS_INTERVAL_NS unless forced. The bitrate is new bytes over
     * elapsed time: 500,000 bytes in 2 s gives 500000 × 8 / 2 / 1000 = 2000 kbps.
     */
    private fun reportIfDue(force: Boolean = false) {
        val now = System.nanoTime()
        if (!force && now - lastReportNs < METRICS_INTERVAL_NS) return
        val seconds = (now - lastReportNs) / 1e9
        val kbps = (bytes - lastReportBytes) * 8L / seconds / 1000.0
        val stats = decoder?.stats()
        val audioDrops = audioDecoder?.droppedPackets ?: 0L
        if (!force) {
            // A queue asking for a key frame is answered here on the timer; the final forced
            // report skips this because the call is closing.
            if (stats?.queue?.needsKeyFrame == true) onKeyFrameNeeded()
        }
        val decoderDetail =
            stats?.let {
                val renderedFrameInterval = it.renderedFrameInterval
                val arrivalInterval = videoArrivalInterval.snapshot()
                val arrivalLead = videoArrivalLead.snapshot()
                val arrivalLateness = videoArrivalLateness.snapshot()
                String.format(
                    "%d/%d shown, cadence p50/p95/p99/max %.1f/%.1f/%.1f/%.1f ms, queue %d/%d, drops %d | " +
                        "video arrival p95/max %.1f/%.1f ms, lead p50 %.1f ms, late p95/max %.1f/%.1f ms, " +
                        "decoder wait p95/max %.1f/%.1f ms, render ahead p95/max %.1f/%.1f ms",
                    it.renderedFrames,
                    it.submittedForRenderFrames,
                    renderedFrameInterval.p50Ms,
                    renderedFrameInterval.p95Ms,
                    renderedFrameInterval.p99Ms,
                    renderedFrameInterval.maxMs,
                    it.queue.depth,
                    it.queue.capacity,
                    it.queue.droppedFrames + debugPriorDecoderDrops,
                    arrivalInterval.p95Ms,
                    arrivalInterval.maxMs,
                    arrivalLead.p50Ms,
                    arrivalLateness.p95Ms,
                    arrivalLateness.maxMs,
                    it.decoderWait.p95Ms,
                    it.decoderWait.maxMs,
                    it.scheduledRenderDelay.p95Ms,
                    it.scheduledRenderDelay.maxMs,
                )
            } ?: "starting"
        Log.i("BluetoothVideo", String.format("Call RX %.0f kbps | %d video/%d audio | audio drops %d | %s", kbps, videoPackets, audioPackets, audioDrops, decoderDetail))
        // heldAgeMaxMs adds the playout delay to the window's worst lateness, for example 80 + 30
        // = 110 ms; this tracker is reset only here, so only in debug builds.
        if (com.example.bluetoothtest.BuildConfig.DEBUG) {
            val clock = playoutClock
            val lateMax = windowLateMaxForAgeMs.getAndSet(0L)
            Log.i("BluetoothVideo", "BENCHMARK media_age: role=call_rx | callId=$debugCallId | final=$force | " +
                "policy=${BoundedMediaAge.policyLabel()} | " +
                (videoGrowthLimitMs?.let { "speechLedVideoLimitMs=$it | " } ?: "") +
                "playoutDelayMs=${clock?.currentDelayMs ?: 0} | addedDelayMs=${clock?.addedDelayMs ?: 0} | " +
                "lateMaxMs=$lateMax | " +
                "heldAgeMaxMs=${(clock?.currentDelayMs ?: 0) + lateMax} | " +
                "videoPackets=$videoPackets | audioPackets=$audioPackets")
        }
        // Decoder drops are the live decoder's plus earlier ones; with no live decoder, earlier
        // drops are shown only when nonzero, else 'unavailable'.
        if (force && com.example.bluetoothtest.BuildConfig.DEBUG) Log.i("BluetoothVideo", "BENCHMARK call rx: callId=$debugCallId | final=true | " +
            "audioDrops=${audioDecoder?.droppedPackets ?: "unavailable"} | " +
            "decoderDrops=${stats?.queue?.droppedFrames?.plus(debugPriorDecoderDrops)
                ?: debugPriorDecoderDrops.takeIf { it > 0L } ?: "unavailable"} | " +
            "videoPackets=$videoPackets | audioPackets=$audioPackets")
        // Starts the next window from this report's byte count and time.
        lastReportBytes = bytes
        lastReportNs = now
    }

    /**
     * Runs once; in debug builds it writes the final forced report before any decoder is released.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        if (com.example.bluetoothtest.BuildConfig.DEBUG) reportIfDue(force = true)
        debugMediaTrace?.close()
        preparedDecoder?.close()
        decoder?.close()
        decoder = null
        audioDecoder?.close()
        audioDecoder = null
        staleAudio.close()
    }

    private companion object {
        /**
         * Two seconds in nanoseconds, compared against System.nanoTime differences.
         */
        const val METRICS_INTERVAL_NS = 2_000_000_000L
    }
}
