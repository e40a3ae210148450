package com.example.bluetoothtest

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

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
