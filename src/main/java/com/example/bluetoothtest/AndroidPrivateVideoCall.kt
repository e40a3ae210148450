package com.example.bluetoothtest

import android.os.SystemClock
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Builds the one-line summary shown after a store-and-forward sync. For example, 12 chunks sent, 9
 * received and 3 opened on COMPLETE give "Messages exchanged (12 chunks sent, 9 received, 3 new)".
 */
fun storeForwardSyncMessage(result: StoreForwardSyncResult): String {
    // "new" counts only the messages this side opened.
    val received = result.opened.size
    // Any outcome other than COMPLETE or the two suspended ones gets the "interrupted" wording, so
    // adding a new outcome needs no change here.
    val base = when (result.outcome) {
        StoreForwardSyncOutcome.COMPLETE -> "Messages exchanged"
        StoreForwardSyncOutcome.SUSPENDED_LOCAL,
        StoreForwardSyncOutcome.SUSPENDED_BY_PEER ->
            "Message exchange paused for a call; it resumes next time"
        else -> "Message exchange interrupted; it resumes next time"
    }
    return "$base (${result.chunksSent} chunks sent, ${result.chunksReceived} received, $received new)"
}

const val BLOCKED_AFTER_REVEAL_MESSAGE = "Call ended: this is someone you blocked."
const val BUSY_DECLINE_MESSAGE =
    "Busy: they are calling someone else or are in another call. Try again in a moment."

/**
 * Only Classic RFCOMM gets setup advice, chosen by bondFree. Every other transport shows the
 * detail, with a status 133 rewritten into plain words.
 */
internal fun privateCallConnectionFailureMessage(
    transport: BluetoothTransportOption,
    detail: String,
    bondFree: Boolean = ClassicFeatures.current.bondFree,
): String =
    if (transport == BluetoothTransportOption.CLASSIC_RFCOMM) {
        if (bondFree) {
            "Classic call could not reach this phone ($detail). Both phones need Connect " +
                "without pairing turned on, and a phone this one has not met must be visible. " +
                "Or switch both phones to BLE GATT."
        } else {
            "Classic call could not reach this phone ($detail). Pair the phones once, " +
                "turn on Connect without pairing (Settings > Features) on both phones, or " +
                "switch both phones to BLE GATT."
        }
    } else {
        "Call could not connect: ${plainCallConnectDetail(detail)}"
    }

/**
 * Matches "status133", "status 133" and "status=133". The word boundary keeps "status 1330" from
 * matching.
 */
internal fun plainCallConnectDetail(detail: String): String =
    if (Regex("""status[ =]?133\b""").containsMatchIn(detail)) {
        "their phone did not accept the Bluetooth connection. It may be in another call, " +
            "restarting the app or out of range. Try again in a moment."
    } else {
        // Any other detail is shown unchanged.
        detail
    }

internal fun privateCallConnectionFailureMessage(
    transport: BluetoothTransportOption,
    error: Throwable,
    bondFree: Boolean = ClassicFeatures.current.bondFree,
): String {
    // A ClassicPeerUnresolvedException's own message is shown as is, without the Classic setup
    // advice. Only a null message falls back to the usual wording with the class name.
    if (error is ClassicPeerUnresolvedException) {
        return error.message ?: privateCallConnectionFailureMessage(
            transport = transport,
            detail = error.javaClass.simpleName,
            bondFree = bondFree,
        )
    }
    // A null message falls back to the exception's simple class name, so the text never reads
    // "null".
    val detail = error.message ?: error.javaClass.simpleName
    return privateCallConnectionFailureMessage(transport, detail, bondFree)
    }

/** Call-ended evidence line for the benchmark exporter. */
internal fun privateCallEndedUiEvidence(message: String): String =
    "BENCHMARK call ended_ui: message=$message"

/** The user-visible call-ended line, with the call id appended when known. */
internal fun privateCallEndedLine(message: String, callId: String?): String =
    "Private call ended: $message" + (callId?.let { " | callId=$it" }.orEmpty())

/** Terminal guard for ending a call: true once the call has already reached `ENDED`. */
internal fun privateCallAlreadyEnded(phase: PrivateCallPhase?): Boolean =
    phase == PrivateCallPhase.ENDED

/**
 * Per-write pacing applies only when both pacing switches are on, the carrier is not Wi-Fi,
 * and the transport is not BLE GATT.
 */
internal fun callLinkPaced(
    transport: BluetoothTransportOption,
    callLinkPacing: Boolean,
    linkPacing: Boolean,
    carrier: CarrierKind = CarrierKind.BLUETOOTH,
): Boolean =
    callLinkPacing && linkPacing && !carrier.isWifi &&
        transport != BluetoothTransportOption.BLE_GATT

/** Longest wait for the peer to close its side after a local hangup. */
internal const val PRIVATE_CALL_PEER_CLOSE_WAIT_MS = 3_000L

/** Fixed drain after a local close when the peer's close is not awaited. */
internal const val PRIVATE_CALL_FIXED_CLOSE_DRAIN_MS = 400L

/**
 * The order of checks matters. Wi-Fi is tested before BLE GATT, so a Wi-Fi carrier still drains
 * 400 ms even on GATT. Plain GATT gets no wait at all, and only that case ignores waitForPeer by
 * returning zero.
 */
internal fun privateCallCloseWait(
    transport: BluetoothTransportOption,
    waitForPeer: Boolean,
    carrier: CarrierKind = CarrierKind.BLUETOOTH,
): PrivateCallCloseWait =
    when {
        // Wi-Fi carriers always use the fixed local-close drain, whatever waitForPeer says.
        carrier.isWifi -> PrivateCallCloseWait(false, PRIVATE_CALL_FIXED_CLOSE_DRAIN_MS)
        // A maxMs of 0 makes awaitPrivateCallClose return at once.
        transport == BluetoothTransportOption.BLE_GATT -> PrivateCallCloseWait(false, 0L)
        waitForPeer -> PrivateCallCloseWait(true, PRIVATE_CALL_PEER_CLOSE_WAIT_MS)
        else -> PrivateCallCloseWait(false, PRIVATE_CALL_FIXED_CLOSE_DRAIN_MS)
    }

/**
 * Blocks for at most maxMs, either joining the reader or sleeping. The elapsed time is reported in
 * ms from nowNs; for example, a 3_000_000_000 ns difference gives 3000.
 */
@Throws(InterruptedException::class)
internal fun awaitPrivateCallClose(
    reader: Thread?,
    wait: PrivateCallCloseWait,
    nowNs: () -> Long = System::nanoTime,
): PrivateCallCloseOutcome {
    // A zero or negative wait reports no peer close and 0 ms without touching the reader.
    if (wait.maxMs <= 0) return PrivateCallCloseOutcome(false, 0L)
    val startedNs = nowNs()
    // A thread cannot see itself finish, so when the reader is the calling thread, or there is no
    // reader, the wait becomes a plain sleep.
    if (wait.waitForPeer && reader != null && reader !== Thread.currentThread()) {
        reader.join(wait.maxMs)
    } else {
        Thread.sleep(wait.maxMs)
    }
    // This is true only if the reader ended within the wait. After a sleep, or with no reader, it
    // is always false.
    val peerClosed = wait.waitForPeer && reader != null && !reader.isAlive
    return PrivateCallCloseOutcome(peerClosed, (nowNs() - startedNs) / 1_000_000L)
}

/** An outgoing call may start only while running, with no call state and no call core running. */
internal fun canStartOutgoingPrivateCall(
    running: Boolean,
    state: PrivateCallState?,
    callRunning: Boolean,
): Boolean =
    running && state == null && !callRunning

/** Audio headroom in packets; currently the same for every carrier. */
internal fun privateCallAudioHeadroomPackets(
    carrier: CarrierKind = CarrierKind.BLUETOOTH,
): Int = 150

/** The video budget is full once non-audio items alone fill `videoCapacity` slots of the shared queue. */
internal fun <T> privateCallVideoBudgetFull(
    queue: Collection<T>,
    videoCapacity: Int,
    isAudio: (T) -> Boolean,
): Boolean =
    queue.size >= videoCapacity && queue.count { !isAudio(it) } >= videoCapacity

/** Removes and returns the oldest queued audio item, or null if there is none. */
internal fun <T> takePrivateCallAudio(
    queue: ArrayBlockingQueue<T>,
    isAudio: (T) -> Boolean,
): T? {
    // The scan and the removal are separate steps. If another consumer takes the item in between,
    // remove fails and null is returned rather than a stale item.
    val audio = queue.firstOrNull(isAudio) ?: return null
    return audio.takeIf(queue::remove)
}

/** Takes queued audio first; otherwise waits up to `timeoutMs` for the next item. */
@Throws(InterruptedException::class)
internal fun <T> pollNextPrivateCallMedia(
    queue: ArrayBlockingQueue<T>,
    timeoutMs: Long,
    isAudio: (T) -> Boolean,
): T? {
    // If the audio item was taken by someone else before remove, this falls back to the timed poll
    // instead of returning null.
    val priority = queue.firstOrNull(isAudio)
    return when {
        priority != null && queue.remove(priority) -> priority
        else -> queue.poll(timeoutMs, TimeUnit.MILLISECONDS)
    }
}

/**
 * A direct LE call setup that first tried 2M may be retried only while enabled and running,
 * within the first 15 seconds of the attempt.
 */
internal fun adaptivePhySetupRetryEligible(
    enabled: Boolean,
    running: Boolean,
    le: Boolean,
    direct: Boolean,
    firstOnTwoM: Boolean,
    elapsedMs: Long,
): Boolean =
    enabled && running && le && direct && firstOnTwoM && elapsedMs in 0..15_000L

/** Setup counts as stalled once an enabled guard elapses without authentication. */
internal fun adaptivePhySetupStalled(
    stallGuardMs: Long,
    authenticated: Boolean,
    sinceOpenMs: Long,
): Boolean =
    stallGuardMs > 0L && !authenticated && sinceOpenMs >= stallGuardMs

/**
 * A hop on LE 2M whose authentication took at least the threshold is a slow-auth stall.
 * A threshold of 0 or less disables the check.
 */
internal fun slowAuthStall(
    thresholdMs: Long,
    hopAuthMs: Long,
    onTwoM: Boolean,
): Boolean =
    thresholdMs > 0L && onTwoM && hopAuthMs >= thresholdMs

/** An announcement matches the earlier peer when both its route cost and node id prefix agree. */
internal fun matchesRediscoveredPeer(
    prefix: ByteArray,
    routeCost: Int,
    announcement: DiscoveryAnnouncement,
): Boolean =
    announcement.routeCost == routeCost && announcement.nodeIdPrefix.contentEquals(prefix)

/** A retry re-discovers only with the guard on and a route cost of 0. */
internal fun adaptivePhyRetryRediscovers(guardOn: Boolean, routeCost: Int): Boolean =
    guardOn && routeCost == 0

/**
 * Whether the link ran on LE 2M: reported TX 2M counts directly; otherwise a requested 2M counts
 * unless the summary shows TX 1M or Coded.
 */
internal fun linkWasTwoM(
    phySummary: String,
    requestedTwoM: Boolean,
): Boolean =
    phySummary.contains("TX 2M") ||
        (
            requestedTwoM &&
                !phySummary.contains("TX 1M") &&
                !phySummary.contains("Coded")
        )

/** The stall starts at the oldest known read or send time, never later than now. */
internal fun callLinkStalledAtNs(
    lastReadNs: Long,
    lastSendNs: Long,
    nowNs: Long,
): Long =
    listOf(lastReadNs, lastSendNs).filter { it > 0L }.minOrNull()?.coerceAtMost(nowNs) ?: nowNs

/** The early-loss window starts at media activation, or at authentication if not yet active. */
internal fun callEarlyLossWindowStartNs(
    authenticatedAtNs: Long,
    activeAtNs: Long,
): Long =
    if (activeAtNs > 0L) activeAtNs else authenticatedAtNs

/**
 * One private call over one secure link (SecureBluetoothHandshake's session, direct or through
 * relays): the call's signals move [PrivateCallState] on both phones; once answered each side
 * sends its media stream header and then its Opus audio (and video). Every signal, header and
 * packet is sealed for the peer with [endToEnd]'s keys (EndToEndStreamProtocol's records), so a
 * relay forwards them unopened. [listener] hears from the link's reader thread.
 */
class AndroidPrivateVideoCall private constructor(
    private val link: SecureBluetoothSession,
    /** The call's end-to-end session: the peer's node id and fingerprint, the sealer and opener. */
    val endToEnd: EndToEndVideoSession,
    /** The transport under [link] (a socket), closed with the call. */
    private val connection: Closeable,
    initial: PrivateCallState,
    /** The voice/video handshake of this call. */
    val negotiation: VoiceCallNegotiation,
    private val transport: BluetoothTransportOption,
    private val listener: Listener,
    private val nowMs: () -> Long,
    relayHops: Int,
) : Closeable {

    /** What the call tells its screen; every method runs on the link's reader thread. */
    interface Listener {
        /** The call moved to [state] (ringing, negotiating, active, ended). */
        fun onPhase(state: PrivateCallState) {}

        /** The peer's media stream header arrived. */
        fun onRemoteHeader(header: StreamProtocol.Header) {}

        /** One media record of the peer (paired audio already split). */
        fun onRemotePacket(packet: StreamProtocol.Packet) {}

        /** The peer's camera or microphone changed (CAMERA_ON/OFF, MICROPHONE_MUTED/UNMUTED). */
        fun onRemoteMedia(signal: PrivateCallSignal) {}

        /** The call ended with [message] (CallEndText's wording). */
        fun onEnded(message: String) {}

        /** The peer's decoder waits for a key frame (EndToEndStreamProtocol.writeKeyFrameRequest). */
        fun onKeyFrameRequest() {}
    }

    @Volatile var state: PrivateCallState = initial
        private set

    /** When the ringing began (this phone's clock), for the ring time-outs. */
    @Volatile var ringingSinceMs = nowMs()
        private set

    /** Whether this phone's microphone is muted (push-to-talk released, or the mute button). */
    @Volatile var microphoneMuted = false
        private set

    // Video may fill only this many slots of the queue; the audio headroom stays beside it, so camera bursts never crowd out speech.
    private val videoCapacity =
        privateCallVideoQueueCapacity(privateCallVideoSettings(VideoSettings.DEFAULT, transport).fps, PlaybackDelayProfile.CALL_STABLE, transport)
    private val queue = ArrayBlockingQueue<StreamProtocol.Packet>(privateCallAudioHeadroomPackets() + videoCapacity)
    private val batchSize = privateCallAudioBatchSizeForRoute(transport, relayHops)
    private var headerSent = false
    private var headerReceived = false
    private var reader: Thread? = null
    private var sender: Thread? = null
    /** When this phone's media last went out on the link (System.nanoTime), 0 before any. */
    @Volatile private var lastSendProgressNs = 0L

    private fun startReader() {
        reader = thread(name = "private-call-reader", isDaemon = true) {
            try {
                while (true) readRecord(link.reader.read())
            } catch (_: EOFException) {
                finish(PrivateCallEvent.LINK_LOST, "Call link lost: the other phone closed the link")
            } catch (error: Exception) {
                finish(PrivateCallEvent.LINK_LOST, "Call link lost: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    private fun readRecord(record: SecureRecord) {
        // Each hop keeps its own liveness: heartbeats are not the call's.
        if (record.type == SecureRecordType.LINK_HEARTBEAT) return
        require(record.type == SecureRecordType.END_TO_END_CONTENT) { "Unexpected call record ${record.type}" }
        val content = endToEnd.opener.open(record.payload)
        // Media counts only in the media phases: a late frame after this phone ended is dropped, an early one refused.
        if (content.type in CallMediaGate.MEDIA_TYPES) when (CallMediaGate.decide(state.phase)) {
            CallMediaGate.Decision.ALLOW -> Unit
            CallMediaGate.Decision.DROP -> return
            CallMediaGate.Decision.REFUSE -> throw IOException("Call media before the call was answered")
        }
        when (content.type) {
            EndToEndContentType.PRIVATE_CALL_SIGNAL -> onSignal(PrivateCallSignalMessage.decode(content.payload))
            EndToEndContentType.STREAM_HEADER -> {
                val header = EndToEndStreamProtocol.decodeHeader(content.payload)
                listener.onRemoteHeader(header)
                synchronized(this) { headerReceived = true }
                mediaReadyIfBoth()
            }
            EndToEndContentType.MEDIA_PACKET -> {
                val packet = EndToEndStreamProtocol.decodePacket(content)
                // Paired and batched audio goes on as the single packets the decoder plays.
                if (packet.flags == StreamProtocol.FLAG_AUDIO or StreamProtocol.FLAG_AUDIO_PAIR) {
                    StreamProtocol.splitAudioPair(packet).forEach(listener::onRemotePacket)
                } else {
                    listener.onRemotePacket(packet)
                }
            }
            EndToEndContentType.KEY_FRAME_REQUEST -> listener.onKeyFrameRequest()
            else -> throw IOException("Unexpected call content ${content.type}")
        }
    }

    private fun onSignal(message: PrivateCallSignalMessage) {
        require(message.callId == state.callId) { "Signal for another call" }
        when (message.signal) {
            PrivateCallSignal.RINGING -> move(PrivateCallEvent.REMOTE_RINGING) { ringingSinceMs = nowMs() }
            PrivateCallSignal.ACCEPT -> if (move(PrivateCallEvent.REMOTE_ACCEPT)) startMedia()
            PrivateCallSignal.DECLINE -> finish(
                PrivateCallEvent.REMOTE_DECLINE,
                if (message.reason == PrivateCallReason.BUSY) BUSY_DECLINE_MESSAGE else "Call declined",
            )
            PrivateCallSignal.CANCEL -> finish(
                PrivateCallEvent.REMOTE_CANCEL,
                CallRingTimeout.cancelledMessage(DebugTunables.callRingTimeout, nowMs() - ringingSinceMs),
            )
            PrivateCallSignal.HANG_UP -> finish(
                PrivateCallEvent.REMOTE_HANG_UP,
                // The peer's media failed (ERROR): worded by whether this phone's own sending had stalled.
                if (message.reason == PrivateCallReason.ERROR) {
                    LivenessHangUp.errorHangUpMessage(System.nanoTime(), lastSendProgressNs)
                } else {
                    "Peer's phone ended the call"
                },
            )
            PrivateCallSignal.CAMERA_ON, PrivateCallSignal.CAMERA_OFF -> {
                // While ringing the caller's camera says whether it offers a voice call.
                negotiation.onRemoteCameraSignal(state.phase, message.signal == PrivateCallSignal.CAMERA_ON)
                listener.onRemoteMedia(message.signal)
            }
            PrivateCallSignal.MICROPHONE_MUTED, PrivateCallSignal.MICROPHONE_UNMUTED -> listener.onRemoteMedia(message.signal)
            PrivateCallSignal.INVITE -> throw IOException("A second invite on one call link")
        }
    }

    /**
     * Applies [event]; false when the call's phase does not take it (e.g. a late signal). [onMoved]
     * runs before the new phase is announced, so what it records is there for the listener.
     */
    private fun move(event: PrivateCallEvent, onMoved: () -> Unit = {}): Boolean {
        val next = synchronized(this) {
            runCatching { state.transition(event) }.getOrNull()?.also { state = it }
        } ?: return false
        onMoved()
        listener.onPhase(next)
        return true
    }

    private fun send(
        signal: PrivateCallSignal,
        reason: PrivateCallReason = PrivateCallReason.NONE,
        relayHops: Int = 0,
    ) {
        val message = PrivateCallSignalMessage(state.callId, signal, reason, relayHops).encode()
        write { link.writer.write(SecureRecordType.END_TO_END_CONTENT, endToEnd.sealer.seal(EndToEndContentType.PRIVATE_CALL_SIGNAL, 0, message)) }
    }

    // One writer at a time: the sealer's sequence and the link's records stay in the same order.
    private fun write(body: () -> Unit) {
        synchronized(link.writer) {
            body()
            link.writer.flush()
        }
    }

    /** The callee answers: ACCEPT (with CAMERA_OFF when answering without video), then media. */
    fun answer(): Boolean {
        synchronized(this) { state.acceptIfRinging()?.let { state = it } } ?: return false
        listener.onPhase(state)
        // A link that fails under the answer ends the call as lost; the answering thread goes on.
        try {
            negotiation.acceptSignals().forEach { send(it) }
            startMedia()
        } catch (error: IOException) {
            finish(PrivateCallEvent.LINK_LOST, "Call send failed: ${error.message ?: error.javaClass.simpleName}")
        }
        return true
    }

    // Each side sends its stream header on entering media negotiation; media is ready once both
    // headers crossed.
    private fun startMedia() {
        val settings = privateCallVideoSettings(VideoSettings.DEFAULT, transport)
        write { EndToEndStreamProtocol.writeHeader(link.writer, endToEnd.sealer, StreamProtocol.CODEC_VP9, settings, 0, true) }
        synchronized(this) { headerSent = true }
        sender = thread(name = "private-call-sender", isDaemon = true) { sendLoop() }
        mediaReadyIfBoth()
    }

    private fun mediaReadyIfBoth() {
        val ready = synchronized(this) { headerSent && headerReceived && state.phase == PrivateCallPhase.NEGOTIATING_MEDIA }
        if (ready) move(PrivateCallEvent.MEDIA_READY)
    }

    /**
     * Queues one media record for the peer (audio from the microphone encoder, video from the
     * camera encoder). Audio is dropped while muted; false when not sent.
     */
    fun sendMedia(packet: StreamProtocol.Packet): Boolean {
        if (microphoneMuted && spokenAudio(packet)) return false
        if (CallMediaGate.decide(state.phase) != CallMediaGate.Decision.ALLOW) return false
        if (!packet.isAudio && privateCallVideoBudgetFull(queue, videoCapacity) { it.isAudio }) return false
        return queue.offer(packet)
    }

    // The Opus header (a codec-config record) goes out even while muted: the peer needs it to play.
    private fun spokenAudio(packet: StreamProtocol.Packet): Boolean =
        packet.isAudio && packet.flags and StreamProtocol.FLAG_CODEC_CONFIG == 0

    private fun sendLoop() {
        try {
            while (state.phase != PrivateCallPhase.ENDED) {
                val first = pollNextPrivateCallMedia(queue, SEND_POLL_MS) { it.isAudio } ?: continue
                val record = if (first.isAudio && batchSize > 1) {
                    combineCallAudio(
                        coalesceQueuedCallAudio(
                            first, { it.flags }, { it.presentationTimeUs }, { it.payload.size },
                            { accept -> takePrivateCallAudioIf(queue, { it.isAudio }, accept) },
                            batchSize,
                        ),
                    )
                } else {
                    first
                }
                write { EndToEndStreamProtocol.writePacket(link.writer, endToEnd.sealer, record.flags, record.presentationTimeUs, record.payload) }
                lastSendProgressNs = System.nanoTime()
            }
        } catch (_: InterruptedException) {
            // close() stops the sender.
        } catch (error: IOException) {
            finish(PrivateCallEvent.LINK_LOST, "Call send failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /** Mutes or unmutes this phone's microphone and tells the peer; false when unchanged. */
    fun setMicrophoneMuted(muted: Boolean): Boolean {
        if (microphoneMuted == muted) return false
        microphoneMuted = muted
        if (muted) queue.removeIf(::spokenAudio)
        runCatching { send(if (muted) PrivateCallSignal.MICROPHONE_MUTED else PrivateCallSignal.MICROPHONE_UNMUTED) }
        return true
    }

    /** Tells the peer that this phone's camera went on or off; false when the link took nothing. */
    fun sendCameraState(on: Boolean): Boolean =
        runCatching { send(if (on) PrivateCallSignal.CAMERA_ON else PrivateCallSignal.CAMERA_OFF) }.isSuccess

    /** Asks the peer for a key frame: this phone's decoder waits for one. */
    fun requestKeyFrame(): Boolean =
        runCatching { write { EndToEndStreamProtocol.writeKeyFrameRequest(link.writer, endToEnd.sealer) } }.isSuccess

    /**
     * Ends the call from this phone in whatever phase it is: a ringing caller cancels, a ringing
     * callee declines (or declines busy), a connected call hangs up and waits for the peer to
     * close its side (privateCallCloseWait). Blocks up to that wait: call it off the main thread.
     */
    fun hangUp(reason: PrivateCallReason = PrivateCallReason.REJECTED) {
        when (state.phase) {
            PrivateCallPhase.OUTGOING_INVITE, PrivateCallPhase.OUTGOING_RINGING ->
                endHere(PrivateCallEvent.LOCAL_CANCEL, "Call cancelled", PrivateCallSignal.CANCEL)
            PrivateCallPhase.INCOMING_RINGING ->
                endHere(PrivateCallEvent.LOCAL_DECLINE, "Call declined", PrivateCallSignal.DECLINE, reason)
            PrivateCallPhase.NEGOTIATING_MEDIA, PrivateCallPhase.ACTIVE -> {
                if (move(PrivateCallEvent.LOCAL_HANG_UP)) {
                    val sent = runCatching { send(PrivateCallSignal.HANG_UP, PrivateCallReason.NORMAL) }.isSuccess
                    awaitPrivateCallClose(reader, privateCallCloseWait(transport, waitForPeer = sent))
                    close()
                    listener.onEnded("Call ended")
                }
            }
            PrivateCallPhase.ENDED -> Unit
        }
    }

    /**
     * This phone's media pipeline failed ([message], e.g. privateCallLocalMediaFailureMessage): while
     * LivenessHangUp applies, the call ends on both phones, the peer told by a HANG_UP with ERROR.
     * False when it does not apply. Blocks for LivenessHangUp.WAIT_MS: call it off the main thread.
     */
    fun endForMediaFailure(message: String): Boolean {
        if (!LivenessHangUp.applies(DebugTunables.callLivenessHangUp, state.phase) || !move(PrivateCallEvent.LOCAL_HANG_UP)) return false
        runCatching { send(PrivateCallSignal.HANG_UP, PrivateCallReason.ERROR) }
        Thread.sleep(LivenessHangUp.WAIT_MS)
        close()
        listener.onEnded(message)
        return true
    }

    /**
     * The ring time-outs (CallRingTimeout), checked by the screen's timer: an unanswered caller
     * gives up with "No answer", an unanswered callee's call ends as missed. True when it ended.
     */
    fun checkRingTimeout(): Boolean {
        val now = nowMs()
        val on = DebugTunables.callRingTimeout
        return when {
            CallRingTimeout.callerExpired(on, state.phase, ringingSinceMs, now) ->
                endHere(PrivateCallEvent.LOCAL_CANCEL, CallRingTimeout.NO_ANSWER_MESSAGE, PrivateCallSignal.CANCEL)
            CallRingTimeout.calleeExpired(on, state.phase, ringingSinceMs, now) ->
                endHere(PrivateCallEvent.LOCAL_DECLINE, CallRingTimeout.MISSED_MESSAGE, PrivateCallSignal.DECLINE)
            else -> false
        }
    }

    /**
     * Ends the call here by [event], then tells the peer [signal] and closes the link. The phase
     * moves first, so the peer's close that the signal brings is not taken for a lost link.
     */
    private fun endHere(
        event: PrivateCallEvent,
        message: String,
        signal: PrivateCallSignal,
        reason: PrivateCallReason = PrivateCallReason.REJECTED,
    ): Boolean {
        if (!move(event)) return false
        runCatching { send(signal, if (signal == PrivateCallSignal.CANCEL) PrivateCallReason.NONE else reason) }
        close()
        listener.onEnded(message)
        return true
    }

    /** Moves to ENDED by the peer's [event] and closes the link; false when already ended. */
    private fun finish(event: PrivateCallEvent, message: String): Boolean {
        synchronized(this) { if (privateCallAlreadyEnded(state.phase)) return false }
        if (!move(event)) return false
        close()
        listener.onEnded(message)
        return true
    }

    /** Closes the link and stops the media threads (the peer sees the link end). */
    override fun close() {
        sender?.takeIf { it !== Thread.currentThread() }?.interrupt()
        runCatching { link.close() }
        runCatching { connection.close() }
    }

    companion object {
        private const val SEND_POLL_MS = 100L

        /**
         * Calls the peer of [link] (and [endToEnd], its end-to-end handshake done), [relayHops]
         * relays away: the invite (and CAMERA_OFF for voice) goes out at once.
         */
        fun dial(
            link: SecureBluetoothSession,
            endToEnd: EndToEndVideoSession,
            connection: Closeable,
            negotiation: VoiceCallNegotiation,
            transport: BluetoothTransportOption,
            listener: Listener,
            nowMs: () -> Long = SystemClock::elapsedRealtime,
            relayHops: Int = 0,
        ): AndroidPrivateVideoCall {
            val call = AndroidPrivateVideoCall(
                link, endToEnd, connection, PrivateCallState.outgoing(), negotiation, transport, listener, nowMs, relayHops,
            )
            negotiation.inviteSignals().forEach {
                call.send(it, relayHops = if (it == PrivateCallSignal.INVITE) relayHops else 0)
            }
            call.startReader()
            return call
        }

        /**
         * Takes an incoming call from [link] (and [endToEnd], its end-to-end handshake done):
         * reads its invite (blocking; off the main thread), rings and answers RINGING. Throws when
         * the first record is not an invite.
         */
        fun incoming(
            link: SecureBluetoothSession,
            endToEnd: EndToEndVideoSession,
            connection: Closeable,
            negotiation: VoiceCallNegotiation,
            transport: BluetoothTransportOption,
            listener: Listener,
            nowMs: () -> Long = SystemClock::elapsedRealtime,
        ): AndroidPrivateVideoCall {
            val record = link.reader.read()
            if (record.type != SecureRecordType.END_TO_END_CONTENT) throw IOException("Call link did not start with a signal")
            val content = endToEnd.opener.open(record.payload)
            if (content.type != EndToEndContentType.PRIVATE_CALL_SIGNAL) throw IOException("Call link did not start with a signal")
            val invite = PrivateCallSignalMessage.decode(content.payload)
            if (invite.signal != PrivateCallSignal.INVITE) throw IOException("Call link did not start with an invite")
            val call = AndroidPrivateVideoCall(
                link, endToEnd, connection, PrivateCallState.incoming(invite.callId), negotiation, transport, listener, nowMs,
                invite.relayHops,
            )
            call.send(PrivateCallSignal.RINGING)
            call.startReader()
            return call
        }
    }
}
