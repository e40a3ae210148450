/*
 * Computes the media parameters of a private call: camera and encoder video settings, bitrate,
 * frame-rate and resolution caps, decode codec masks, audio bitrate and batching, queue capacity,
 * flush interval and playback profiles. Most functions start from a transport default and narrow
 * it with the device family policy resolved from DeviceTraits and with the peer's advertised
 * maximum bitrate. The private peerCallLinkConstrained check is shared by the audio bitrate, audio
 * pairing, flush interval and playback profile decisions. The video functions each take a
 * VideoSettings and return a copy, so they can be chained. No state is held here; only the queue
 * and lambdas passed in are changed.
 */
package com.example.bluetoothtest

import java.util.concurrent.ArrayBlockingQueue
import kotlin.math.max

/**
 * Keeps the low four bits, the only codec bits privateCallEndpointDecodeMask will add as
 * fallbacks.
 */
private const val CALL_CODEC_MASK = 15
/**
 * Frame-rate ceiling for any route with at least one relay hop.
 */
internal const val RELAYED_CALL_MAX_FPS = 15

internal fun canRecoverPrivateCallVideoDecoder(
    decoderName: String,
    recoveryAttempts: Int
): Boolean {
    // The switched-off set is read once, so every entry is checked against the same snapshot.
    val switchedOff = DeviceFamilyPolicy.switchedOff
    val recoveryEffects = DeviceFamilyPolicy.entries
        .asSequence()
        .filter { entry ->
            !entry.proposed &&
                entry.matcher.universal &&
                !DevicePolicyOff.isOff(entry.id, switchedOff)
        }
        .filter { entry -> entry.component?.matches(decoderName) == true }
        .flatMap { entry -> entry.effects.asSequence() }
        .filterIsInstance<DecoderInPlaceRecovery>()
        .toList()

    // The most permissive matching in-place recovery policy decides the attempt limit.
    val maxAttempts = recoveryEffects.maxOfOrNull { it.maxAttempts }
    // With a best limit of 2, attempts 0 and 1 pass and 2 fails; negative counts and the absence
    // of any matching recovery effect both give false.
    return maxAttempts != null && recoveryAttempts in 0 until maxAttempts
}

/**
 * Tries the decoder-name policy first and falls back to the generic reinit rule in CodecPolicy
 * only when that policy refuses.
 */
internal fun canRecoverPrivateCallVideoDecoderFailure(
    decoderName: String,
    recoveryAttempts: Int,
    recoverable: Boolean,
    traits: DeviceTraits? = null
): Boolean = canRecoverPrivateCallVideoDecoder(decoderName, recoveryAttempts) ||
    CodecPolicy.recoverableReinitAllowed(recoverable, recoveryAttempts, traits)

internal fun privateCallCameraVideoSettings(
    requested: VideoSettings,
    supportedModes: List<DeviceVideoMode>
): VideoSettings {
    // A mode qualifies if it offers at least one frame rate not above the requested one, so a
    // later max() over that filter cannot be empty.
    val candidates = supportedModes.filter { mode ->
        mode.fpsOptions.any { fps -> fps <= requested.fps }
    }
    require(candidates.isNotEmpty()) { "No compatible call camera/encoder mode at ${requested.fps} FPS" }
    val exact = candidates.firstOrNull { mode ->
        mode.resolution.width == requested.resolution.width &&
            mode.resolution.height == requested.resolution.height
    }
    // The request is returned as is only when a mode matches its size and offers its exact frame
    // rate.
    if (exact != null && exact.fpsOptions.contains(requested.fps)) return requested
    // Otherwise prefer the largest mode not above the requested area, else the smallest one.
    val selected = exact ?: candidates
        .filter { mode ->
            mode.resolution.height.toLong() * mode.resolution.width <=
                requested.resolution.width.toLong() * requested.resolution.height
        }
        .maxByOrNull { mode -> mode.resolution.width.toLong() * mode.resolution.height }
        ?: candidates.minByOrNull { mode ->
            mode.resolution.width.toLong() * mode.resolution.height
        }!!
    // Example: requesting 1280x720 at 30 with modes 1920x1080 [30] and 640x480 [15, 30] selects
    // 640x480 at 30; an exact 1280x720 mode offering [24, 60] keeps 1280x720 at 24.
    return requested.copy(
        resolution = selected.resolution,
        fps = selected.fpsOptions.filter { fps -> fps <= requested.fps }.max()
    )
}

/**
 * preserveSelectedBitrate skips both the transport and the family bitrate caps, while
 * ignoreFamilyRateCap drops only the family kb/s cap; resolution and fps are capped either way.
 */
internal fun privateCallVideoSettings(
    selected: VideoSettings,
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits? = null,
    preserveSelectedBitrate: Boolean = false,
    ignoreFamilyRateCap: Boolean = false
): VideoSettings {
    val transportLimited = selected.copy(
        bitRate = if (preserveSelectedBitrate) selected.bitRate else minOf(
            selected.bitRate,
            when (transport) {
                // The constant is in kb/s, so it becomes 250000 b/s here, matching the b/s values
                // of the other transports.
                BluetoothTransportOption.CLASSIC_RFCOMM ->
                    CONSTRAINED_RFCOMM_BITRATE_KBPS * 1_000
                BluetoothTransportOption.BLE_L2CAP -> 200_000
                BluetoothTransportOption.BLE_GATT -> 180_000
            }
        )
    )
    val caps = fingerprint
        ?.let { DeviceFamilyPolicy.resolve(it).callVideoCaps(transport) }
        .orEmpty()
    // Without traits or family caps only the transport bitrate cap applies.
    if (caps.isEmpty()) return transportLimited
    // Where several caps apply, the strictest one of each kind wins: the smallest area, fps and
    // kb/s.
    val maxResolution = caps.mapNotNull { it.maxResolution }
        .minByOrNull { it.width.toLong() * it.height }
    val maxFps = caps.mapNotNull { it.maxFps }.minOrNull()
    val maxBitrateKbps = if (ignoreFamilyRateCap) null else {
        caps.mapNotNull { it.maxVideoKbps }.minOrNull()
    }
    val resolution = if (
        maxResolution != null &&
        transportLimited.resolution.width *
        transportLimited.resolution.height >
        maxResolution.width * maxResolution.height
    ) maxResolution else transportLimited.resolution
    // Example: 1280x720 at 30 and 1000000 b/s over BLE_L2CAP is first cut to 200000 b/s; caps of
    // 640x480, 20 fps and 150 kb/s then give 640x480 at 20 and 150000 b/s.
    return transportLimited.copy(
        resolution = resolution,
        fps = maxFps?.let(transportLimited.fps::coerceAtMost) ?: transportLimited.fps,
        bitRate = if (preserveSelectedBitrate) transportLimited.bitRate else maxBitrateKbps?.let {
            minOf(transportLimited.bitRate, it * 1_000)
        } ?: transportLimited.bitRate
    )
}

/**
 * True only for BLE_GATT and CLASSIC_RFCOMM.
 */
internal fun debugPreserveCallBitrateApplies(transport: BluetoothTransportOption): Boolean =
    transport == BluetoothTransportOption.BLE_GATT ||
        transport == BluetoothTransportOption.CLASSIC_RFCOMM

/**
 * Transport-derived capabilities with the decode mask and advertised bitrate
 * adjusted by the device family policy.
 */
internal fun privateCallCapabilities(
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits
): NodeCapabilities {
    // Both the decode mask and the bitrate adjustments start from the transport's own defaults.
    val capabilities = LocalNodeCapabilities.forTransport(transport)
    return capabilities.copy(
        decodeCodecMask = privateCallDecodeCodecMask(
            fingerprint,
            transport,
            capabilities.decodeCodecMask
        ),
        maxBitrateKbps = privateCallCapabilityMaxBitrateKbps(
            transport,
            fingerprint,
            capabilities.maxBitrateKbps
        )
    )
}

internal fun privateCallDecodeRestricted(
    fingerprint: DeviceTraits,
    transport: BluetoothTransportOption
): Boolean =
    DeviceFamilyPolicy.resolve(fingerprint).callVp9Compatibility(transport)

internal fun privateCallDecodeCodecMask(
    fingerprint: DeviceTraits,
    transport: BluetoothTransportOption,
    defaultDecodeCodecMask: Int
): Int {
    // When restricted, the mask collapses to bit 1 alone, dropping every other codec; if the
    // default lacks bit 1 it is returned unchanged. Example: 0b1011 becomes 1, while 0b1010 stays
    // 0b1010.
    val vp9 = defaultDecodeCodecMask and 1
    return if (privateCallDecodeRestricted(fingerprint, transport) && vp9 != 0) vp9
    else defaultDecodeCodecMask
}

/**
 * The policy value replaces the default outright instead of being compared with it, so it can also
 * be higher.
 */
internal fun privateCallCapabilityMaxBitrateKbps(
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits,
    defaultMaxBitrateKbps: Int
): Int = DeviceFamilyPolicy.resolve(fingerprint)
    .callAdvertisedMaxBitrateKbps(transport) ?: defaultMaxBitrateKbps

/**
 * Constants in kb/s except the audio rate, which is in b/s.
 */
private const val CONSTRAINED_COC_BITRATE_KBPS = 160
private const val CONSTRAINED_RFCOMM_BITRATE_KBPS = 250
private const val MSMNILE_COC_BITRATE_KBPS = 110
private const val CONSTRAINED_PEER_CALL_AUDIO_BIT_RATE = 16_000

/**
 * A null, zero or negative peer maximum is never constrained, and BLE_GATT links never are.
 */
private fun peerCallLinkConstrained(
    transport: BluetoothTransportOption,
    peerMaxBitrateKbps: Int?
): Boolean = peerMaxBitrateKbps != null && when (transport) {
    BluetoothTransportOption.BLE_L2CAP -> {
        peerMaxBitrateKbps in 1..CONSTRAINED_COC_BITRATE_KBPS
    }
    BluetoothTransportOption.CLASSIC_RFCOMM -> {
        peerMaxBitrateKbps in 1..CONSTRAINED_RFCOMM_BITRATE_KBPS
    }
    BluetoothTransportOption.BLE_GATT -> false
}

/**
 * Takes the lower of the policy rate and 16000 b/s for a constrained peer, or 32000 when neither
 * applies. Example: a policy rate of 24000 with a constrained peer gives 16000.
 */
internal fun privateCallAudioBitRate(
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits,
    peerMaxBitrateKbps: Int? = null
): Int = listOfNotNull(
    DeviceFamilyPolicy.resolve(fingerprint).callAudioBitRate(transport),
    CONSTRAINED_PEER_CALL_AUDIO_BIT_RATE
        .takeIf { peerCallLinkConstrained(transport, peerMaxBitrateKbps) }
).minOrNull() ?: 32_000

/**
 * Floor for the relayed video bitrate in b/s, used when no measured budget exists or when the
 * measured budget is smaller.
 */
internal const val RELAYED_CALL_LEGACY_BITRATE_BPS = 110_000

/** Share of the measured relay link granted to call media (video plus audio). */
internal const val RELAYED_CALL_LINK_SHARE = 0.2125

/**
 * Direct routes pass through untouched; any relay hop caps fps at 15 and bitrate at the larger of
 * the floor and the measured budget, so a negative budget still leaves 110000 b/s.
 */
internal fun privateCallVideoSettingsForRoute(
    directSettings: VideoSettings,
    relayHops: Int,
    measuredBudgetBps: Int? = null
): VideoSettings = if (relayHops == 0) {
    directSettings
} else {
    directSettings.copy(
        fps = minOf(directSettings.fps, RELAYED_CALL_MAX_FPS),
        bitRate = minOf(
            directSettings.bitRate,
            maxOf(
                RELAYED_CALL_LEGACY_BITRATE_BPS,
                measuredBudgetBps ?: RELAYED_CALL_LEGACY_BITRATE_BPS
            )
        )
    )
}

/**
 * Example: a link of 1000 kb/s with 32000 b/s of audio gives 1000000 * 0.2125 - 32000 = 180500
 * b/s. The result can be negative; a null or non-positive measurement yields null.
 */
internal fun relayedCallMeasuredBudgetBps(
    measuredLinkKbps: Int?,
    audioBps: Int
): Int? = measuredLinkKbps?.takeIf { it > 0 }?.let { measured ->
    (measured.toLong() * 1_000L * RELAYED_CALL_LINK_SHARE).toInt() - audioBps
}

internal fun privateCallVideoSettingsForPeer(
    settings: VideoSettings,
    transport: BluetoothTransportOption,
    peerMaxBitrateKbps: Int?
): VideoSettings {
    // With no advertised peer maximum, or when the when below yields null, the settings are
    // returned unchanged.
    if (peerMaxBitrateKbps == null) return settings
    val maxFps = when (transport) {
        BluetoothTransportOption.BLE_L2CAP -> when {
            peerMaxBitrateKbps !in 1..CONSTRAINED_COC_BITRATE_KBPS -> null
            // Peers at or below 110 kb/s are held at 15 FPS.
            peerMaxBitrateKbps <= MSMNILE_COC_BITRATE_KBPS -> 15
            else -> 20
        }
        BluetoothTransportOption.CLASSIC_RFCOMM -> when {
            peerMaxBitrateKbps !in 1..CONSTRAINED_RFCOMM_BITRATE_KBPS -> null
            peerMaxBitrateKbps <= MSMNILE_COC_BITRATE_KBPS -> 15
            else -> 30
        }
        BluetoothTransportOption.BLE_GATT -> null
    } ?: return settings
    // Faster RFCOMM peers keep the selected resolution; other constrained
    // peers are capped at 240p.
    val resolution = when {
        transport == BluetoothTransportOption.CLASSIC_RFCOMM &&
            peerMaxBitrateKbps > MSMNILE_COC_BITRATE_KBPS -> settings.resolution
        // 102240 is 426 * 240, so anything larger than the 240p area is replaced by 240p.
        settings.resolution.width * settings.resolution.height > 102_240 ->
            VideoResolution(426, 240, "240p")
        else -> settings.resolution
    }
    // Example: an L2CAP peer at 100 kb/s with 640x480 at 30 becomes 426x240 at 15 and at most
    // 100000 b/s; an RFCOMM peer at 200 kb/s keeps 640x480, is capped at 30 and at 200000 b/s.
    return settings.copy(
        resolution = resolution,
        fps = minOf(settings.fps, maxFps),
        bitRate = minOf(settings.bitRate, peerMaxBitrateKbps * 1_000)
    )
}

internal fun combineCallAudio(packets: List<StreamProtocol.Packet>): StreamProtocol.Packet =
    when (packets.size) {
        // Callers must pass at least one packet.
        0 -> throw IllegalArgumentException("No call audio to combine")
        1 -> packets.single()
        // Two packets use the pair format, and three or more use the batch format.
        2 -> StreamProtocol.pairAudioPackets(packets[0], packets[1])
        else -> StreamProtocol.batchAudioPackets(packets)
    }

/**
 * Collects [first] and the queued call audio units that follow it within one
 * second, taking at most [maxUnits] (never more than 20) units.
 */
internal fun <T> coalesceQueuedCallAudio(
    first: T,
    flagsOf: (T) -> Int,
    timeUsOf: (T) -> Long,
    sizeOf: (T) -> Int,
    takeNextIf: ((T) -> Boolean) -> T?,
    maxUnits: Int = 20
): List<T> {
    fun coalescible(item: T, deltaUs: Long): Boolean =
        callAudioCoalescible(flagsOf(item), sizeOf(item), deltaUs)

    // A first unit that fails the checks, or a limit below 2, yields the single unit without
    // touching the queue.
    if (!coalescible(first, 0L) || maxUnits < 2) return listOf(first)

    val firstTimeUs = timeUsOf(first)
    val units = arrayListOf(first)
    // The hard limit of 20 wins over a larger maxUnits, so a maxUnits of 50 still stops at 20
    // units.
    while (units.size < minOf(maxUnits, 20)) {
        // Each candidate's time is measured from the first unit, not from the previous one, so the
        // whole group spans at most one second.
        val next = takeNextIf { item ->
            coalescible(item, timeUsOf(item) - firstTimeUs)
        } ?: break
        units += next
    }
    return units
}

/**
 * Only units whose flags equal exactly 8, of at most 16 KiB, and not earlier than the first unit
 * qualify.
 */
private fun callAudioCoalescible(flags: Int, size: Int, deltaUs: Long): Boolean =
    flags == 8 &&
        size <= 16 * 1024 &&
        deltaUs in 0L..1_000_000L

/**
 * Finds the first audio item in [queue] and removes it only if [accept] allows
 * it; returns null when it was already gone from the queue.
 */
internal fun <T> takePrivateCallAudioIf(
    queue: ArrayBlockingQueue<T>,
    isAudio: (T) -> Boolean,
    accept: (T) -> Boolean
): T? {
    // Items before the first audio item are skipped over but left in place.
    val candidate = queue.firstOrNull(isAudio) ?: return null
    if (!accept(candidate)) return null
    // queue::remove returns false when another consumer took the item between the scan and the
    // removal.
    return candidate.takeIf(queue::remove)
}

/**
 * Any request outside 3..10, including 0, 1 and negative values, falls back to 2.
 */
internal fun streamAudioBatchFrames(requested: Int): Int =
    if (requested in 3..10) requested else 2

/**
 * Returns whether [next] may join [pending]: timestamps must not go backwards,
 * the batch may span at most one second and the payload is at most 16 KiB.
 */
internal fun streamAudioBatchAccepts(
    pending: List<StreamProtocol.Packet>,
    next: StreamProtocol.Packet
): Boolean {
    // An empty batch accepts anything, even an oversized payload.
    val first = pending.firstOrNull() ?: return true
    val last = pending.last()
    return next.presentationTimeUs >= last.presentationTimeUs &&
        next.presentationTimeUs - first.presentationTimeUs <= 1_000_000L &&
        next.payload.size <= 16 * 1024
}

internal fun pairPrivateCallAudioForRoute(
    transport: BluetoothTransportOption,
    relayHops: Int,
    fingerprint: DeviceTraits? = null,
    peerMaxBitrateKbps: Int? = null
): Boolean {
    // Relayed BLE_L2CAP routes always pair, whatever the policy or peer.
    val l2capRelay = relayHops > 0 &&
        transport == BluetoothTransportOption.BLE_L2CAP
    return l2capRelay ||
        fingerprint?.let { DeviceFamilyPolicy.resolve(it).callAudioPairing(transport) } == true ||
        peerCallLinkConstrained(transport, peerMaxBitrateKbps)
}

/**
 * Number of call audio frames sent per packet: large batches on paired
 * BLE-L2CAP routes, pairs on other paired routes or when [alwaysPair] is set,
 * single frames otherwise.
 */
internal fun privateCallAudioBatchSizeForRoute(
    transport: BluetoothTransportOption,
    relayHops: Int,
    fingerprint: DeviceTraits? = null,
    peerMaxBitrateKbps: Int? = null,
    legacyLowDelay: Boolean = false,
    alwaysPair: Boolean = false
): Int = when {
    // Legacy low delay only blocks the 20-frame batch on direct routes, so a relayed L2CAP route
    // still batches 20.
    transport == BluetoothTransportOption.BLE_L2CAP &&
        !privateCallLegacyLowDelay(legacyLowDelay, relayHops) &&
        pairPrivateCallAudioForRoute(transport, relayHops, fingerprint, peerMaxBitrateKbps) -> 20
    pairPrivateCallAudioForRoute(transport, relayHops, fingerprint, peerMaxBitrateKbps) -> 2
    alwaysPair -> 2
    else -> 1
}

internal fun privateCallLegacyLowDelay(enabled: Boolean, relayHops: Int): Boolean =
    enabled && relayHops == 0

internal fun privateCallVideoQueueCapacity(
    fps: Int,
    playbackDelayProfile: PlaybackDelayProfile,
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits? = null
): Int {
    // BLE_L2CAP gets at least 8 extra frames; a larger policy extra replaces those 8 rather than
    // adding to them.
    val videoQueueCapacity = playbackDelayProfile.videoQueueCapacity(fps)
    return videoQueueCapacity +
        max(
            if (transport == BluetoothTransportOption.BLE_L2CAP) 8 else 0,
            fingerprint?.let { DeviceFamilyPolicy.resolve(it).callExtraVideoQueueFrames(transport) } ?: 0
        )
}

/**
 * Without Wi-Fi, the larger of the policy interval and 20 ms for a constrained peer is used; 0
 * when neither applies.
 */
internal fun privateCallMediaFlushIntervalMs(
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits,
    peerMaxBitrateKbps: Int?,
    carrier: CarrierKind = CarrierKind.BLUETOOTH
): Long = when {
    // Wi-Fi carriers are not flushed on an interval.
    carrier.isWifi -> 0L
    else -> maxOf(
        DeviceFamilyPolicy.resolve(fingerprint).callMediaFlushIntervalMs(transport) ?: 0L,
        20L.takeIf { peerCallLinkConstrained(transport, peerMaxBitrateKbps) } ?: 0L
    )
}

/**
 * legacyLowDelay forces the non-constrained profile even when the policy or peer would constrain
 * playback.
 */
internal fun privateCallPlaybackDelayProfile(
    selected: PlaybackDelayProfile,
    transport: BluetoothTransportOption,
    fingerprint: DeviceTraits,
    peerMaxBitrateKbps: Int?,
    legacyLowDelay: Boolean = false
): PlaybackDelayProfile = selected.forCall(
    !legacyLowDelay && (
        DeviceFamilyPolicy.resolve(fingerprint)
        .callConstrainedPlayback(transport) ||
            peerCallLinkConstrained(transport, peerMaxBitrateKbps)
    )
)

/**
 * With [fallback], adds the call codecs the platform decodes beyond
 * [restrictedMask] and marks them with the 0x80 flag.
 */
internal fun privateCallEndpointDecodeMask(
    restrictedMask: Int,
    platformMask: Int,
    fallback: Boolean
): Int {
    // These are the low-four codec bits the platform decodes that the restricted mask lacks.
    val extra = restrictedMask.inv() and platformMask and CALL_CODEC_MASK
    val allowed = if (fallback && extra != 0) {
        // Example: restricted 0b0001 and platform 0b0111 with fallback give 0x87; with no extra
        // bits the 0x80 flag is not set even when fallback is on.
        restrictedMask or extra or 0x80
    } else {
        restrictedMask
    }
    return allowed
}

internal fun withAv1SoftwareDecodeBit(
    decodeMask: Int,
    av1DecoderHardware: Boolean?,
    enabled: Boolean
): Int {
    // Bit 1 or bit 8 counts as an advertised alternative.
    val advertisedAlternative = decodeMask and 9 != 0
    // Only an explicit false counts; a null hardware answer leaves the mask alone.
    val badAv1 = av1DecoderHardware == false && decodeMask and 2 != 0
    // Example: mask 0b0011 with a false hardware answer and the option enabled becomes 0x13.
    return if (enabled && badAv1 && advertisedAlternative) {
        decodeMask or 0x10
    } else {
        decodeMask
    }
}

/**
 * Only voice calls with low-delay voice on switch to CALL_VOICE, and CALL_STABLE routes keep their
 * profile.
 */
internal fun privateCallReceiverPlaybackProfile(
    routeProfile: PlaybackDelayProfile,
    localCallType: CallType,
    lowDelayVoice: Boolean
): PlaybackDelayProfile =
    if (lowDelayVoice && localCallType == CallType.VOICE &&
        routeProfile != PlaybackDelayProfile.CALL_STABLE
    ) PlaybackDelayProfile.CALL_VOICE else routeProfile

/** The traits of this phone's stack that the call's device policy is resolved for. */
internal fun privateCallStackFingerprint(): DeviceTraits = DeviceTraits.current()

/** The decoder the device policy names for [codecId] on the call receive path, if any. */
internal fun privateCallPreferredDecoderName(codecId: Int, fingerprint: DeviceTraits): String? =
    DeviceFamilyPolicy.resolve(fingerprint).callPreferredDecoder(codecId)
