/*
 * Fans one source's encoded video, audio and audio-live records out to a set of per-viewer
 * senders, and decides from the measured link budget how many viewers may join. connect() removes
 * duplicate and suppressed peers, admits L2CAP children and, optionally, a separately charged BLE
 * GATT pool, then starts one sender per admitted peer. A sender receives media only after it
 * authenticates and admitSender adds its key to connectedPeers. Sender callbacks and the
 * main-thread handler clean up departures, timeouts, starvation withdrawals and recovery probes on
 * the shared maps. endStream() or close() ends everything once.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onConnectionsChanged always receives the number of ready peers in connectedPeers.
 * onFirstConnected fires once for the first admitted sender. onAllDisconnected fires only after a
 * grace delay with no senders left. onCapacityAvailable fires when a departure frees a primary
 * slot. onLinkSample receives each non-pool child's rate samples with its peer key string.
 * onRemoteJoinKeyFrame defaults to the same callback as onRemoteKeyFrameNeeded.
 */
internal class BluetoothVideoBroadcaster(
    private val queueCapacity: Int,
    private val onStatus: (String) -> Unit,
    private val onConnectionsChanged: (Int) -> Unit,
    private val onAllDisconnected: () -> Unit,
    private val onFirstConnected: () -> Unit,
    private val onPeerReady: () -> Unit = {},
    private val onRemoteKeyFrameNeeded: () -> Unit = {},
    private val onRemoteJoinKeyFrame: () -> Unit = onRemoteKeyFrameNeeded,
    private val thermalStatusProvider: () -> Int,
    private val onCapacityAvailable: () -> Unit = {},
    private val debugDirectGattHeartbeat: Boolean = true,
    private val debugGattWriteTiming: Boolean = false,
    private val onLinkSample: (Any, LinkRateSample) -> Unit = { _, _ -> },
    // Live encoder fact for the fan-out withdrawal detector (see
    // FanOutStarvationPolicy). A provider, so the value is read at sample time.
    private val encoderAtRateFloor: () -> Boolean = { false },
) : Closeable, AudioLiveSink {
    // Guards fan-out membership, the codec replay set and pending audio.
    private val packetLock = Any()

    // Admission inputs retained so the budget can be re-evaluated against the
    // live link estimate as it converges (see refreshAdmissionIfDue below).
    @Volatile
    private var admissionSettings: VideoSettings? = null

    // connect sets this on every admission path except a maximumChildrenOverride. While it is
    // null, refreshAdmissionIfDue returns before re-planning.
    @Volatile
    private var admissionTransport: BluetoothTransportOption? = null

    // System.nanoTime of the last re-plan. admitGattPoolPeers resets it to zero so the next video
    // packet re-plans with the new pool charges.
    private var lastAdmissionRefreshNs = 0L

    // Called from send for every video media packet, meaning any packet with neither the 0x1 nor
    // the 0x8 bit. It recomputes fanOutChildren at most once per ADMISSION_REFRESH_NS. Listeners
    // hear about it only when the slots-full state flips. Example: the plan is 3 children and 3
    // are connected, so the source is full; a re-plan to 4 makes it not full and fires
    // onConnectionsChanged.
    private fun refreshAdmissionIfDue() {
        // Audio-live sends have no video settings; the audio planner consults
        // only the audio config, so VideoSettings.DEFAULT merely carries it.
        val settings = admissionSettings ?: if (audioLive != null) VideoSettings.DEFAULT else null
            ?: return
        // Also returns when neither admission settings nor an audio-live config exists.
        val transport = admissionTransport ?: return
        val now = System.nanoTime()
        // Re-plans at most once per two seconds of System.nanoTime.
        if (now - lastAdmissionRefreshNs < ADMISSION_REFRESH_NS) return
        lastAdmissionRefreshNs = now
        // Re-plan the fan-out against the current measured link budget, in
        // both directions: fewer children when the estimate drops ...
        val allowed = fanOutChildren(settings, transport)
        // An unchanged child count neither logs nor notifies.
        if (allowed == maximumSourceChildren) return
        // The full state is captured before the new limit is stored, so the notification below
        // tracks only transitions.
        val wasFull = sourceSlotsFull()
        maximumSourceChildren = allowed
        // ... and reopened slots when it grows.
        Log.i(
            "BluetoothVideo",
            "Source fan-out re-planned: $allowed children from measured " +
                LinkCapacity.summary(transport) + layerShareLabel(),
        )
        // The count passed here is unchanged. The call only tells listeners that sourceSlotsFull()
        // now answers differently.
        if (wasFull != sourceSlotsFull()) onConnectionsChanged(connectedPeers.size)
    }

    // Changed by compareAndSet in pauseStream and resumeStream, so a repeated pause or resume does
    // nothing. While it is set, only packets with the 0x1 bit reach senders.
    private val paused = AtomicBoolean(false)

    // A state other than LIVE is sent to each sender admitted later, and again to all senders on
    // resume.
    @Volatile
    private var mediaState = StreamLifecycleState.LIVE
    // Set once by endStream or close. Every public path checks it, and whichever of those two runs
    // first wins.
    private val closed = AtomicBoolean(false)
    // Ensures onFirstConnected fires at most once per broadcaster.
    private val streamStarted = AtomicBoolean(false)

    /** Zero means no logical stream is active. */
    @Volatile
    var logicalStreamToken: Int = 0

    // Keyed by peerIdentityKey and holds senders that are still connecting as well as ready ones.
    // Entries are removed with remove(key, sender), so a stale callback from a replaced sender
    // cannot evict its successor.
    private val senders = ConcurrentHashMap<String, BluetoothVideoSender>()
    // Keys of authenticated, admitted senders. readySenders() derives the media audience from this
    // set.
    private val connectedPeers = ConcurrentHashMap.newKeySet<String>()

    // Experimental temporal layers: admission counts only the base layer's
    // share of the video bytes.
    private val layeredAdmission = DebugTunables.experimentalTemporalLayers
    // Fed by send with each video packet's size and whether its 0x80 bit is set. Its baseShare
    // scales admission only when layering is enabled.
    private val layerShare = LayerShareMeter()

    // Throttles repeated audio-live admission lines keyed by a cause string.
    private val admissionLog = AudioLiveLogLimiter()

    // A full source may reject a discovered viewer repeatedly while scanning is
    // active; this policy turns repeated capacity misses into a clear status.
    private val capacityRejections = SourceCapacityRejectionPolicy()
    // Posts to the main looper. Connection timeouts, the all-disconnected grace, recovery probes
    // and starvation withdrawals therefore all run on the main thread. endStream and close drop
    // every pending callback.
    private val timeoutHandler = Handler(Looper.getMainLooper())
    // Saturation-driven withdrawal (see FanOutStarvationPolicy).
    private val starvation = FanOutStarvationPolicy()
    // Holds the first audio packet of a pair when batching is two frames or fewer. Guarded by
    // packetLock.
    private var pendingAudioPacket: StreamProtocol.Packet? = null
    // Collects audio packets when audioBatchFrames exceeds two. Guarded by packetLock.
    private val pendingAudioBatch = ArrayList<StreamProtocol.Packet>()
    private val audioBatchFrames = streamAudioBatchFrames(
        DebugTunables.streamAudioBatchFrames,
    )
    // The replay set sent to each newly admitted sender before any media. It holds at most
    // MAX_CODEC_CONFIGURATION_PACKETS entries and is guarded by packetLock.
    private val codecConfiguration = ArrayList<StreamProtocol.Packet>()
    // Decides when stale video parameter sets are forgotten.
    private val videoConfigBatch = VideoConfigBatch()

    // Set by each connect. A non-null value switches fanOutChildren to the audio-live planner.
    @Volatile private var audioLive: AudioLiveSendConfig? = null
    @Volatile private var gattPoolCapacity = 0
    // Children admitted to the GATT pool, and what each charges the shared budget.
    private val gattPoolKeys = ConcurrentHashMap.newKeySet<String>()
    // kbps charged by each pool child. The sum is subtracted from the primary fan-out budget in
    // videoFanOutChildren.
    private val gattCharges = ConcurrentHashMap<String, Double>()
    // Holds the last refusal verdict and its expiry per peer key, bounded to 512 entries. All
    // access synchronizes on the map itself.
    private val gattRefusals = BoundedExpiringMap<StreamGattFallback.GattChildVerdict>(512)
    // Bounds how many pre-authentication connection attempts are scheduled.
    private val preAuthGate = PreAuthAdmissionGate()

    // Zero when the pool is empty.
    private fun gattChargedKbps(): Double = gattCharges.values.sum()

    // Counts non-pool senders, whether still connecting or already ready. L2CAP admission uses
    // this count.
    private fun primarySenderCount() = senders.keys.count { it !in gattPoolKeys }

    // Counts only ready non-pool children. Slot checks after authentication use this count.
    private fun primaryConnectedCount() = connectedPeers.count { it !in gattPoolKeys }

    // True once connected primary children fill the planned source slots.
    @Volatile
    private var maximumSourceChildren = 0
    // A zero plan means admission has not run, so the answer is false. Example: with a plan of 2
    // and two ready primary children, the answer is true; pool children never count toward it.
    fun sourceSlotsFull(): Boolean =
        !closed.get() && maximumSourceChildren > 0 &&
            primaryConnectedCount() >= maximumSourceChildren

    // Senders that are still connecting or authenticating.
    fun connectionAttemptsPending(): Boolean =
        !closed.get() && senders.size > connectedPeers.size

    // Can be called repeatedly with overlapping peer lists, because keys that already have a
    // sender are skipped. Admission is planned once per call, and each admitted peer gets a sender
    // whose authentication callback leads to handleAuthenticatedPeer.
    fun connect(
        context: Context,
        peers: List<BleL2capPeer>,
        codec: VideoCodec,
        settings: VideoSettings,
        transport: BluetoothTransportOption,
        rotationDegrees: Int,
        includeAudio: Boolean,
        phyPreference: BlePhyPreference,
        corruptFirstVideoRecordForTest: Boolean = false,
        proveVideoIntegrityForTest: Boolean = false,
        ioConfig: VideoStreamIoConfig = VideoStreamIoConfig.DEFAULT,
        maximumChildrenOverride: Int? = null,
        debugTraceSession: String? = null,
        audioLiveConfig: AudioLiveSendConfig? = null,
        gattPool: GattChildPoolConfig? = null,
    ) {
        // An empty list throws IllegalArgumentException before any state changes.
        require(peers.isNotEmpty()) { "No viewers requested this stream" }
        audioLive = audioLiveConfig
        // Audio-live keeps every child on its single BLE transport; the GATT
        // pool is a video-fan-out mechanism and is not offered on this path.
        val pool = gattPool?.takeIf {
            // Any other transport, or an audio-live send, discards the pool config.
            transport == BluetoothTransportOption.BLE_L2CAP && audioLiveConfig == null
        }
        gattPoolCapacity = pool?.capacity ?: 0
        // An override skips the planner and leaves admissionSettings and admissionTransport as
        // earlier calls left them.
        val maximumChildren = maximumChildrenOverride ?: fanOutChildren(settings, transport)
        maximumSourceChildren = maximumChildren
        // Log what admission decided.
        if (maximumChildrenOverride == null && audioLiveConfig != null) {
            val live = audioLiveConfig
            // Only the transport is stored here. refreshAdmissionIfDue then re-plans with
            // VideoSettings.DEFAULT because audioLive is non-null.
            admissionTransport = transport
            val perLinkKbps = MeshBandwidthEstimator.audioLivePerLinkKbps(
                live.kbps,
                live.framesPerRecord,
            )
            val budgetKbps = LinkCapacity.budgetKbps(transport, LinkLoadKind.FAN_OUT, perLinkKbps)
            // The cause combines children, cap, integer budget and transport name. The limiter
            // therefore sees the same key while admission stays unchanged.
            val cause = "$maximumChildren|${live.maxChildren}|${budgetKbps.toInt()}|${transport.name}"
            if (admissionLog.shouldLog(
                    cause,
                    System.nanoTime() / 1_000_000L,
                )
            ) {
                Log.i(
                    "BluetoothVideo",
                    String.format(
                        Locale.ROOT,
                        "BENCHMARK audio_live_admission: children=%d | cap=%d | perLinkKbps=%.1f | budgetKbps=%.0f | transport=%s",
                        maximumChildren,
                        live.maxChildren,
                        perLinkKbps,
                        budgetKbps,
                        transport.shortLabel,
                    ),
                )
            }
        } else if (maximumChildrenOverride == null) {
            // Stored so refreshAdmissionIfDue can re-plan video admission as the link estimate
            // changes.
            admissionSettings = settings
            admissionTransport = transport
            Log.i("BluetoothVideo", "Source fan-out: $maximumChildren children from measured " + LinkCapacity.summary(transport) + layerShareLabel())
            // bitRate is in bps here and is divided by 1000 with integer division, so 1_500_900
            // becomes 1500.
            val perLinkKbps = MeshBandwidthEstimator.perLinkKbps(settings.bitRate / 1000, settings.fps)
            Log.i(
                "BluetoothVideo",
                String.format(
                    Locale.ROOT,
                    "BENCHMARK fanout_admission: provenLinks=%s | children=%d | perLinkKbps=%.1f | budgetKbps=%.0f | provenKbps=%d",
                    DebugTunables.fanoutProvenLinks, maximumChildren, perLinkKbps,
                    LinkCapacity.budgetKbps(transport, LinkLoadKind.FAN_OUT, perLinkKbps),
                    LinkCapacity.learned(transport, LinkLoadKind.FAN_OUT).provenKbps,
                ),
            )
        }

        // Keys of the senders these peers say they are recovering from.
        val disconnectedPreviousKeys = peers.mapNotNull(::recoveryKeyOf).toSet()
        // Keeps the first peer for each identity key. For example, two non-rotating announcements
        // with the same node prefix become one candidate.
        val uniquePeers = ArrayList<BleL2capPeer>(peers.size)
        val seen = HashSet<String>()
        peers.forEach { peer -> if (seen.add(peerIdentityKey(peer))) uniquePeers.add(peer) }
        val newPeers = uniquePeers
            .filterNot { senders.containsKey(peerIdentityKey(it)) }
            // While the shared GATT backoff holds client connects, only a
            // Classic source's non-GATT viewers are dialled.
            .filter { peer ->
                (transport == BluetoothTransportOption.CLASSIC_RFCOMM &&
                    transportOption(peer.announcement) != BluetoothTransportOption.BLE_GATT) ||
                    !GattPoolBackoff.holdsClientConnect()
            }
            // A disconnected child that names no recovery prefix is not dialled
            // again on its own identity.
            .filterNot { it.announcement.recoveryFromNodeIdPrefix == null && peerIdentityKey(it) in disconnectedPreviousKeys }
            // Suppress peers refused by the GATT pool or repeatedly rejected
            // for capacity.
            .filterNot { peer ->
                val nowNs = System.nanoTime()
                // The existing sender this peer claims to recover from, or null if it names none
                // or that sender is gone.
                val previousSender = recoveryPreviousSenderKey(peer)?.let(senders::get)
                val gattChild = pool != null &&
                    transportOption(peer.announcement) == BluetoothTransportOption.BLE_GATT
                // A GATT pool child with a live refusal is suppressed without consulting the
                // capacity policy.
                if (pool != null && gattChild && gattRefusalHolds(peerIdentityKey(peer), nowNs, pool.capacity)) {
                    true
                } else capacityRejections.shouldSuppress(
                    peerIdentityKey(peer),
                    nowNs,
                    if (pool != null && gattChild) {
                        // Tells the suppression policy whether there is room for this kind of
                        // child: pool space for a GATT child, a primary slot otherwise. The last
                        // argument reports whether the sender being recovered from has gone
                        // silent.
                        gattPoolKeys.size < pool.capacity
                    } else primarySenderCount() < maximumChildren,
                    previousSender != null &&
                        previousSender.expectsPeriodicChildHeartbeat() &&
                        nowNs - previousSender.lastChildHeartbeatNs() >= RECOVERY_STALE_HEARTBEAT_NS,
                )
            }
            // Recovery work is admitted before ordinary discovery churn.
            .sortedByDescending { recoveryPreviousSenderKey(it) != null }
            .let { candidates ->
                val selection = preAuthGate.select(
                    candidates,
                    ::peerIdentityKey,
                    { recoveryPreviousSenderKey(it) != null },
                    maximumChildren,
                    System.nanoTime(),
                )
                if (selection.deferred.isNotEmpty()) Log.i(
                    "BluetoothVideo",
                    (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                        "viewer_admission: deferred=${selection.deferred.size} | chosen=${selection.chosen.size} | tracked=${preAuthGate.trackedKeys}",
                )
                selection.chosen
            }
        // Free primary slots, counting senders that are still connecting. Example: a plan of 4
        // with 3 primary senders leaves 1, and 5 senders leave 0 rather than -1.
        var availableChildSlots = (maximumChildren - primarySenderCount()).coerceAtLeast(0)
        // At most one recovery probe can bypass a full source per connect call.
        var admittedRecoveryProbe = false
        val admittedPeers = ArrayList<BleL2capPeer>()
        // If the shared budget cannot be obtained, runCatching yields null and the budget check is
        // skipped for this call.
        val linkBudget = if (GattSwitches.linkBudgetAdmission) {
            runCatching { GattLinkBudget.shared(context) }.getOrNull()
        } else null
        // Keys refused by the link budget, so the rejection below can report "relay full" instead
        // of "capacity".
        val linkBudgetDenied = LinkedHashSet<String>()
        // Pool children are partitioned out of the primary candidate stream
        // before the L2CAP admission pass below (see admitGattPoolPeers).
        val gattCandidates = if (pool != null) {
            // Wi-Fi-only peers are left out of the pool even if they announce GATT, so they stay
            // in the L2CAP pass.
            newPeers.filter { !it.wifiOnly && transportOption(it.announcement) == BluetoothTransportOption.BLE_GATT }
        } else emptyList()
        val l2capCandidates = if (gattCandidates.isEmpty()) {
            newPeers
        } else {
            val pooled = gattCandidates.toSet()
            // Pool candidates are removed by peer equality, leaving every other new peer for the
            // L2CAP pass.
            newPeers.filterNot { it in pooled }
        }
        // Candidates arrive with recovery peers first, so they take free slots before ordinary
        // discovery.
        for (peer in l2capCandidates) {
            // The shared link budget may refuse a child even when a source slot is free.
            val budgetRefused = linkBudget != null && availableChildSlots > 0 &&
                !linkBudget.admitChild(true).allowed
            if (budgetRefused) {
                linkBudgetDenied.add(peerIdentityKey(peer))
            }
            when {
                // Takes a slot only when the link budget also agrees.
                availableChildSlots > 0 && !budgetRefused -> {
                    admittedPeers.add(peer)
                    availableChildSlots--
                }
                // Permit exactly one recognized recovery probe from an
                // otherwise full source.
                !admittedRecoveryProbe && recoveryPreviousSenderKey(peer) != null -> {
                    admittedPeers.add(peer)
                    admittedRecoveryProbe = true
                }
            }
        }
        // Counts only L2CAP candidates; a recovery probe counts as admitted. Example: 5
        // candidates, 2 free slots and one probe give 2 rejected.
        val rejected = l2capCandidates.size - admittedPeers.size
        if (rejected > 0) {
            // Contains only L2CAP admissions, because pool admission runs later.
            val admittedKeys = admittedPeers.map(::peerIdentityKey).toSet()
            l2capCandidates.filterNot { peerIdentityKey(it) in admittedKeys }.forEach {
                val peerKey = peerIdentityKey(it)
                capacityRejections.reject(
                    peerKey,
                    System.nanoTime(),
                    // Which limit fired.
                    if (peerKey in linkBudgetDenied) "relay full" else "capacity",
                )
            }
            // Uses integer kbps, as in the admission log.
            onStatus("$rejected receiver(s) exceeded the measured ${transport.shortLabel} fan-out budget at ${settings.bitRate / 1000} kbps.")
        }
        // Appends pool admissions to admittedPeers. Its primary-load figure counts senders already
        // in the map, not the L2CAP peers admitted above.
        if (pool != null) admitGattPoolPeers(gattCandidates, pool, settings, admittedPeers)
        // Records which sender each key had at dial time, so the timeout check can tell whether
        // that attempt is still current.
        val connectingAttempts = linkedMapOf<String, BluetoothVideoSender?>()
        for (peer in admittedPeers) {
            val peerKey = peerIdentityKey(peer)
            // Wi-Fi-only peers never ride the GATT pool.
            val gattChild = peerKey in gattPoolKeys && !peer.wifiOnly
            // lateinit lets the callbacks below refer to the sender being built.
            lateinit var sender: BluetoothVideoSender
            // Captures this call's plan for the departure callback, even if refreshAdmissionIfDue
            // changes maximumSourceChildren later.
            val limitedChildren = maximumChildren
            sender = BluetoothVideoSender(
                queueCapacity,
                { onStatus("${peer.label.substringBefore(" (")}: $it") },
                {
                    // Departure cleanup runs only if this exact sender is still registered.
                    if (senders.remove(peerKey, sender)) {
                        // If the key was never in connectedPeers, the sender left before
                        // admission, which counts against the peer in the pre-auth gate.
                        if (!connectedPeers.remove(peerKey)) {
                            // The sender was removed before it authenticated.
                            preAuthGate.onPreAuthFailure(peerKey, System.nanoTime())
                        }
                        gattPoolKeys.remove(peerKey)
                        gattCharges.remove(peerKey)
                        onConnectionsChanged(connectedPeers.size)
                        // Reports freed capacity only while the broadcaster is open and below this
                        // call's plan.
                        if (primarySenderCount() < limitedChildren && !closed.get()) {
                            onCapacityAvailable()
                        }
                        // Children flapping during a rebuild can briefly leave
                        // no senders. Hold before telling the session all
                        // viewers are gone, so a child that reconnects in the
                        // meantime cancels it.
                        if (senders.isEmpty() && !closed.get()) {
                            // Removing before posting restarts the ROUTE_RECOVERY_GRACE_MS window
                            // instead of stacking runnables.
                            timeoutHandler.removeCallbacks(allDisconnectedRunnable)
                            timeoutHandler.postDelayed(
                                allDisconnectedRunnable,
                                ROUTE_RECOVERY_GRACE_MS,
                            )
                        }
                    }
                },
                onRemoteKeyFrameNeeded,
                onRemoteJoinKeyFrame,
                thermalStatusProvider,
                debugDirectGattHeartbeat,
                debugGattWriteTiming,
                { sample: LinkRateSample ->
                    // Pool children stay out of the measured link ladder.
                    if (peerKey !in gattPoolKeys) {
                        // The sample goes out with the peer key string as its first argument.
                        onLinkSample(peerKey, sample)
                    }
                    // Saturation-driven withdrawal (see FanOutStarvationPolicy);
                    // the tree change runs on the main handler.
                    starvation.onSample(peerKey, sample, System.nanoTime(), encoderAtRateFloor())
                        ?.let { demand ->
                            timeoutHandler.post {
                                // Runs on the main thread. withdrawStarvedChild rechecks that this
                                // sender is still registered, since the child may have left
                                // meanwhile.
                                withdrawStarvedChild(
                                    peerKey,
                                    sender,
                                    transport,
                                    demand.carriedAggregateKbps,
                                )
                            }
                        }
                },
            )
            // Another sender already owns this key, so this one is never dialled. Pool bookkeeping
            // for the key is rolled back.
            if (senders.putIfAbsent(peerKey, sender) != null) {
                gattPoolKeys.remove(peerKey)
                gattCharges.remove(peerKey)
                continue
            }
            // A fresh attempt cancels a pending all-disconnected notice.
            timeoutHandler.removeCallbacks(allDisconnectedRunnable)
            // Recovery peers are not recorded as ordinary pre-auth attempts.
            if (recoveryPreviousSenderKey(peer) == null) preAuthGate.noteAttempt(peerKey, System.nanoTime())
            connectingAttempts[peerKey] = sender
            // The trailing lambda runs when the child authenticates and hands the sender to
            // handleAuthenticatedPeer.
            sender.connect(
                context,
                peer.device,
                codec,
                settings,
                if (gattChild) BluetoothTransportOption.BLE_GATT else transport,
                rotationDegrees,
                peer.announcement.nodeIdPrefix,
                includeAudio,
                phyPreference,
                corruptFirstVideoRecordForTest,
                proveVideoIntegrityForTest,
                if (gattChild) pool?.ioConfig ?: ioConfig else ioConfig,
                debugTraceSession,
                // Only rotating peers pass their announcement along.
                peer.announcement.takeIf { it.rotating },
                audioLiveConfig,
                if (peer.wifiOnly) {
                    {
                        // Wi-Fi-only viewers are dialled over the native Wi-Fi link.
                        val link = WifiDiscovery.nativeLink()
                            ?: throw IOException("native_fail:not_started")
                        link.dial(
                            WifiSighting.keyOf(peer.announcement),
                            "viewer",
                            11_000L,
                        )
                    }
                } else null,
            ) { handleAuthenticatedPeer(peer, peerKey, sender, maximumChildren) }
        }
        // One delayed check per connect call covers all attempts it started.
        if (connectingAttempts.isNotEmpty()) {
            timeoutHandler.postDelayed({ connectionTimeoutCheck(connectingAttempts) }, CONNECTION_TIMEOUT_MS)
        }
    }

    // Runs CONNECTION_TIMEOUT_MS after connect. Closes only attempts that are still the registered
    // sender for their key and have not become ready.
    private fun connectionTimeoutCheck(connectingAttempts: Map<String, BluetoothVideoSender?>) {
        if (closed.get()) return
        // Example: for attempts {a: s1, b: s2}, if senders maps b to s3 and a is not connected,
        // only s1 is returned.
        val timedOut = broadcasterTimedOutAttempts(connectingAttempts, senders, connectedPeers)
        if (timedOut.isNotEmpty()) {
            onStatus("${timedOut.size} receiver connection(s) timed out; continuing with connected receivers.")
            // A null entry in the list is skipped by the safe call.
            timedOut.forEach { it?.close() }
        }
    }

    // The audio-live planner sizes children from the per-link audio kbps and the config's
    // maxChildren. Otherwise the video planner is used.
    private fun fanOutChildren(settings: VideoSettings, transport: BluetoothTransportOption): Int {
        audioLive?.let { live ->
            return MeshBandwidthEstimator.audioLiveSourceChildren(
                LinkCapacity.budgetKbps(
                    transport,
                    LinkLoadKind.FAN_OUT,
                    MeshBandwidthEstimator.audioLivePerLinkKbps(
                        live.kbps,
                        live.framesPerRecord,
                    ),
                ),
                live.kbps,
                live.framesPerRecord,
                live.maxChildren,
            )
        }
        // Reached only when no audio-live config is set.
        return videoFanOutChildren(settings, transport)
    }

    // The fan-out budget passed to the estimator is first reduced by what pool children are
    // charged. Under layering, the base-layer share is also passed in.
    private fun videoFanOutChildren(settings: VideoSettings, transport: BluetoothTransportOption): Int {
        // The GATT pool's charge comes out of the fan-out budget.
        return MeshBandwidthEstimator.estimate(
            settings,
            transport,
            MeshNodeRole.SOURCE,
            0,
            { perLink: Double ->
                StreamGattFallback.fanOutBudgetKbps(
                    LinkCapacity.budgetKbps(transport, LinkLoadKind.FAN_OUT, perLink),
                    gattChargedKbps(),
                )
            },
            if (layeredAdmission) layerShare.baseShare() else null,
        ).sourceChildren
    }

    // Empty unless layering is on and the meter has a share.
    private fun layerShareLabel(): String {
        val share = (if (layeredAdmission) layerShare.baseShare() else null) ?: return ""
        // Example: a share of 0.62 appends " | experimental layering, base layer 62% of video
        // bytes".
        return String.format(" | experimental layering, base layer %.0f%% of video bytes", share * 100)
    }

    // In these flags, 0x1 marks configuration and 0x8 marks audio, the bit the pending-audio paths
    // act on. The replay set is updated before the closed and paused checks, so it stays current
    // in both states.
    fun send(flags: Int, presentationTimeUs: Long, bytes: ByteArray) {
        // Only video media packets feed the layer meter and trigger an admission refresh.
        if (flags and 0x9 == 0) {
            if (layeredAdmission) layerShare.add(bytes.size, flags and 0x80 != 0)
            refreshAdmissionIfDue()
        }
        // Holding the lock through fan-out keeps replay-set changes and sends from different
        // threads in one order for every sender.
        synchronized(packetLock) {
        // Example: flags 0xB (0x1|0x2|0x8) become 0x9, and 0x3 becomes 0x1.
        val outputFlags = if (flags and 0x1 != 0) {
            // Configuration packets keep only their 0x1 and 0x8 bits.
            (flags and 0x8) or 0x1
        } else {
            flags
        }
        if (outputFlags and 0x1 != 0) {
            // The copy keeps the replay set independent of the caller's buffer.
            val packet = StreamProtocol.Packet(
                outputFlags,
                presentationTimeUs,
                bytes.copyOf(),
            )
            // A video configuration packet may tell the batch to drop stored video configuration.
            // Audio configuration, with the 0x8 bit, always survives.
            if (outputFlags and 0x8 == 0 &&
                videoConfigBatch.onConfig()
            ) {
                codecConfiguration.removeAll {
                    it.flags and 0x8 == 0
                }
            }
            // A packet with the same flags and bytes as a stored one is not added twice.
            if (codecConfiguration.none {
                    it.flags == packet.flags && it.payload.contentEquals(packet.payload)
                }
            ) {
                // When the set is full, the oldest entry is evicted. With 4 stored, a fifth new
                // packet drops the first.
                if (codecConfiguration.size == MAX_CODEC_CONFIGURATION_PACKETS) {
                    codecConfiguration.removeAt(0)
                }
                codecConfiguration += packet
            }
        } else if (outputFlags and 0xc == 0) {
            // A camera key frame needs both the 0x2 and 0x20 bits.
            val cameraKey = outputFlags and 0x2 != 0 &&
                outputFlags and 0x20 != 0
            // Media can also tell the batch to forget stale video configuration.
            if (videoConfigBatch.onMedia(cameraKey)) {
                codecConfiguration.removeAll {
                    it.flags and 0x8 == 0
                }
            }
        }
        // Nothing is sent after close, but the replay set above has already been updated.
        if (closed.get()) return
        // While paused, configuration still flows and all media is dropped.
        if (paused.get() && outputFlags and 0x1 == 0) return
        val normalizedFlags = outputFlags
        // Batch mode for audio. Example with audioBatchFrames 4: packets accumulate until four are
        // held, then go out as one combined packet. A packet the batch will not accept first
        // flushes the ones held.
        if (normalizedFlags == 0x8 && audioBatchFrames > 2) {
            val incoming = StreamProtocol.Packet(normalizedFlags, presentationTimeUs, bytes.copyOf())
            if (!streamAudioBatchAccepts(pendingAudioBatch, incoming)) {
                flushPendingAudioLocked()
            }
            pendingAudioBatch += incoming
            if (pendingAudioBatch.size >= audioBatchFrames) flushPendingAudioLocked()
            return
        }
        // Pair mode: the first audio packet waits and the second is merged with it by
        // pairAudioPackets, so each sender gets one packet per two frames.
        if (normalizedFlags == 0x8) {
            val incoming = StreamProtocol.Packet(
                normalizedFlags,
                presentationTimeUs,
                bytes.copyOf(),
            )
            val first = pendingAudioPacket
            if (first == null) {
                pendingAudioPacket = incoming
                return
            }
            pendingAudioPacket = null
            val combined = StreamProtocol.pairAudioPackets(first, incoming)
            readySenders().forEach {
                it.send(combined.flags, combined.presentationTimeUs, combined.payload)
            }
            return
        }
        // Other packets go out with the caller's array, without a copy.
        readySenders().forEach { it.send(normalizedFlags, presentationTimeUs, bytes) }
        }
    }

    /**
     * Sends an audio-live record unchanged to every ready child. A record
     * carrying the configuration flag replaces the replay set, so children
     * joining mid-stream receive the current configuration first.
     */
    override fun sendAudioLiveRecord(record: AudioLiveSignedRecord) {
        // Shares packetLock with send, so records and replay-set changes reach all senders in one
        // order.
        synchronized(packetLock) {
            if (record.flags and 0x1 != 0) {
                // The replay set owns a copy of the payload.
                val config = StreamProtocol.Packet(
                    record.flags,
                    record.presentationTimeUs,
                    record.payload.copyOf(),
                )
                // Clearing drops any video configuration too, leaving the newest audio-live
                // configuration as the only replay entry.
                codecConfiguration.clear()
                codecConfiguration += config
            }
            if (closed.get()) return
            if (paused.get() && record.flags and 0x1 == 0) return
            readySenders().forEach {
                it.send(record.flags, record.presentationTimeUs, record.payload)
            }
        }
    }

    // Sums the records discarded by every sender, including ones not yet ready. With no senders
    // the result is 0.
    override fun discardQueuedAudio(): Int = synchronized(packetLock) {
        senders.values.sumOf { it.discardQueuedAudioRecords() }
    }

    // Only the call that flips the flag sends the pause.
    fun pauseStream() {
        if (!paused.compareAndSet(false, true)) return
        synchronized(packetLock) {
        // Send pending audio before the pause marker.
        flushPendingAudioLocked()
        // Reaches every sender, including those still authenticating. admitSender later repeats
        // the pause to each new child.
        senders.values.forEach(BluetoothVideoSender::pauseStream)
        }
    }

    // Reaches every registered sender, without taking packetLock.
    fun repeatPausedState() {
        if (!paused.get()) return
        senders.values.forEach(BluetoothVideoSender::repeatPausedState)
    }

    // After resuming, a state other than LIVE is sent again, because setMediaState withheld it
    // during the pause.
    fun resumeStream() {
        if (!paused.compareAndSet(true, false)) return
        senders.values.forEach(BluetoothVideoSender::resumeStream)
        val state = mediaState
        if (state != StreamLifecycleState.LIVE) {
            senders.values.forEach { it.sendMediaState(state) }
        }
    }

    // Setting the same state twice, or any state after close, does nothing.
    fun setMediaState(state: StreamLifecycleState) {
        // Any other state throws IllegalArgumentException.
        require(state.isLiveFamily) { "Only live-family records are media states" }
        synchronized(packetLock) {
        if (closed.get() || mediaState == state) return
        mediaState = state
        // A paused route receives the state when it resumes.
        if (!paused.get()) readySenders().forEach { it.sendMediaState(state) }
        }
    }

    // Public entry that takes the lock that flushPendingAudioLocked requires.
    fun flushPendingAudio() = synchronized(packetLock) { flushPendingAudioLocked() }

    // Unlike close, this flushes held audio and calls endStream, not close, on each sender.
    fun endStream() {
        val active = synchronized(packetLock) {
            // Returns from endStream as a whole when it is already closed.
            if (!closed.compareAndSet(false, true)) return
            flushPendingAudioLocked()
            // A null token removes every pending callback, including timeouts, grace and probes.
            timeoutHandler.removeCallbacksAndMessages(null)
            // The snapshot is taken under the lock, and the senders are ended outside it.
            senders.values.toList().also {
                senders.clear()
                connectedPeers.clear()
                gattPoolKeys.clear()
                gattCharges.clear()
                synchronized(gattRefusals) { gattRefusals.clear() }
                capacityRejections.clear()
                preAuthGate.clear()
            }
        }
        active.forEach(BluetoothVideoSender::endStream)
        // Listeners always see zero last.
        onConnectionsChanged(0)
    }

    // Held audio is dropped rather than flushed, and each sender is closed.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        timeoutHandler.removeCallbacksAndMessages(null)
        synchronized(packetLock) {
            pendingAudioPacket = null
            pendingAudioBatch.clear()
        }
        val active = senders.values.toList()
        senders.clear()
        connectedPeers.clear()
        gattPoolKeys.clear()
        gattCharges.clear()
        synchronized(gattRefusals) { gattRefusals.clear() }
        capacityRejections.clear()
        preAuthGate.clear()
        active.forEach(BluetoothVideoSender::close)
        onConnectionsChanged(0)
    }

    // The caller must hold packetLock. A batch goes out as one packet built by combineCallAudio. A
    // lone unpaired packet then goes out as it is.
    private fun flushPendingAudioLocked() {
        if (pendingAudioBatch.isNotEmpty()) {
            val combined = combineCallAudio(pendingAudioBatch.toList())
            pendingAudioBatch.clear()
            readySenders().forEach {
                it.send(combined.flags, combined.presentationTimeUs, combined.payload)
            }
        }
        val audio = pendingAudioPacket ?: return
        pendingAudioPacket = null
        readySenders().forEach { it.send(audio.flags, audio.presentationTimeUs, audio.payload) }
    }

    // Rechecks at run time, so a sender added during the grace period cancels the notice.
    private val allDisconnectedRunnable = Runnable {
        if (senders.isEmpty() && !closed.get()) {
            onAllDisconnected()
        }
    }

    // Drops a child the starvation policy flagged and records the aggregate rate it carried as a
    // ceiling for the transport.
    private fun withdrawStarvedChild(
        peerKey: String, sender: BluetoothVideoSender, transport: BluetoothTransportOption,
        carriedAggregateKbps: Int,
    ) {
        // Bails out if the broadcaster is closed or the key now belongs to a different sender.
        if (closed.get() || senders[peerKey] !== sender) return
        if (!senders.remove(peerKey, sender)) return
        // Same bookkeeping as a child departure.
        connectedPeers.remove(peerKey)
        // Pool membership is read while it is removed, and decides below whether the ceiling is
        // recorded.
        val wasGattChild = gattPoolKeys.remove(peerKey)
        gattCharges.remove(peerKey)
        onConnectionsChanged(connectedPeers.size)
        // Keep the withdrawn child out of admission for a while.
        capacityRejections.reject(peerKey, System.nanoTime())
        // Reset the detector's state for the departed child.
        starvation.remove(peerKey)
        // A GATT child's rate says nothing about the measured transport.
        if (!wasGattChild) {
            // Records the aggregate kbps this source carried across its viewers, not the child's
            // own rate.
            LinkCapacity.recordCeiling(
                transport, LinkLoadKind.FAN_OUT, carriedAggregateKbps,
            )
        }
        // Ask the child to look for another route.
        sender.withdrawForLocalCapacity()
        Log.i(
            "BluetoothVideo",
            "Fan-out: withdrew a starved viewer; this phone carried " +
                "$carriedAggregateKbps kbps across its viewers",
        )
        onStatus("A viewer was getting too little of this phone's Bluetooth airtime; it was asked to find another route.")
    }

    // Decides whether a newly authenticated sender becomes ready at once or waits on a probe of
    // the node it claims to replace.
    private fun handleAuthenticatedPeer(
        peer: BleL2capPeer,
        peerKey: String,
        sender: BluetoothVideoSender,
        maximumChildren: Int,
    ) {
        // A rotating peer first evicts other senders authenticated as the same node.
        if (peer.announcement.rotating) replaceSameNode(peerKey, sender)
        // A GATT-pool child's admission was decided before the dial.
        if (peerKey in gattPoolKeys) {
            admitSender(peerKey, sender)
            return
        }
        // A recovery prefix names the node whose route is failing. While that
        // previous node still sends heartbeats, the replacement is only
        // admitted once a slot is free or the previous node goes silent.
        val previousKey = recoveryKeyOf(peer)?.takeUnless { it == peerKey }
        // The sender being recovered from, if it is still registered.
        val previousSender = previousKey?.let(senders::get)
        // Without a live previous sender that is expected to send heartbeats, there is nothing to
        // check.
        if (previousKey == null || previousSender == null || !previousSender.expectsPeriodicChildHeartbeat()) {
            admitSender(peerKey, sender)
            return
        }
        // A free primary slot admits the replacement alongside the previous node.
        if (primaryConnectedCount() < maximumChildren) {
            onStatus("Authenticated replacement route admitted in an available source slot.")
            admitSender(peerKey, sender)
            return
        }
        // The baseline for judging whether the previous node is still alive.
        val heartbeatAtProbeStart = previousSender.lastChildHeartbeatNs()
        onStatus("Authenticated replacement route; checking the previous immediate node before sending media.")
        // Probe the previous node until it either proves alive or goes stale.
        timeoutHandler.post(object : Runnable {
            // Re-runs every RECOVERY_PROBE_INTERVAL_MS until one of the branches below ends it.
            override fun run() {
                if (closed.get() || senders[peerKey] !== sender) return
                // Once the previous sender has left or been replaced, the new route is admitted.
                if (senders[previousKey] !== previousSender) {
                    admitSender(peerKey, sender)
                    return
                }
                // A heartbeat newer than the baseline proves the previous node is alive. Both
                // routes are kept only if a slot has freed.
                if (previousSender.lastChildHeartbeatNs() > heartbeatAtProbeStart) {
                    if (primaryConnectedCount() < maximumChildren) {
                        onStatus("The previous immediate node is still responsive; keeping both admitted routes.")
                        admitSender(peerKey, sender)
                    } else {
                        // The refused sender was never in connectedPeers, so only the senders
                        // entry is removed.
                        senders.remove(peerKey, sender)
                        capacityRejections.reject(peerKey, System.nanoTime())
                        sender.withdrawForLocalCapacity()
                        onStatus("The previous immediate node is still responsive and source fan-out is full; the viewer will keep searching.")
                    }
                    return
                }
                // Example: a heartbeat 7 s old exceeds RECOVERY_STALE_HEARTBEAT_NS (6 s), so the
                // previous node is removed. One 2 s old schedules another probe 250 ms later.
                val silentNanos = System.nanoTime() - previousSender.lastChildHeartbeatNs()
                if (silentNanos >= RECOVERY_STALE_HEARTBEAT_NS) {
                    val closedPrevious = senders.remove(previousKey, previousSender)
                    if (closedPrevious) {
                        connectedPeers.remove(previousKey)
                        previousSender.close()
                        onStatus("Removed the unresponsive previous immediate node during route recovery.")
                    }
                    admitSender(peerKey, sender)
                } else {
                    timeoutHandler.postDelayed(this, RECOVERY_PROBE_INTERVAL_MS)
                }
            }
        })
    }

    // True while a stored refusal is within its deadline. A pool-full refusal holds only while the
    // pool is still at capacity.
    private fun gattRefusalHolds(
        key: String, nowNs: Long, capacity: Int,
    ): Boolean = synchronized(gattRefusals) {
        // A key with no deadline or no verdict has no refusal.
        val deadline = gattRefusals.deadline(key) ?: return@synchronized false
        val verdict = gattRefusals.peek(key) ?: return@synchronized false
        // A pool-full refusal lapses as soon as a pool slot opens.
        if (nowNs < deadline &&
            (verdict != StreamGattFallback.GattChildVerdict.REFUSE_POOL_FULL ||
                gattPoolKeys.size >= capacity)
        ) {
            true
        } else {
            // Expired or lapsed entries are removed as they are read.
            gattRefusals.remove(key)
            false
        }
    }

    // Each candidate is judged with the pool size, charges and primary sender count current at
    // that moment. Admitted peers join admittedPeers and gattPoolKeys; refused ones get a timed
    // refusal and a status message.
    private fun admitGattPoolPeers(
        candidates: List<BleL2capPeer>,
        pool: GattChildPoolConfig,
        settings: VideoSettings,
        admittedPeers: MutableList<BleL2capPeer>,
    ) {
        if (candidates.isEmpty()) return
        // Pool occupancy and charges are re-read for every candidate, so each
        // admission sees the ones before it.
        val bitRateKbps = settings.bitRate / 1_000
        // The per-link rate, computed once from the video settings for all candidates.
        val perLink = MeshBandwidthEstimator.perLinkKbps(bitRateKbps, settings.fps)
        val share = if (layeredAdmission) layerShare.baseShare() else null
        candidates.forEach { advert ->
            val peerKey = peerIdentityKey(advert)
            // Depends only on perLink, so every candidate sees the same value.
            val l2capFloor = LinkCapacity.budgetKbps(
                BluetoothTransportOption.BLE_L2CAP, LinkLoadKind.FAN_OUT, perLink,
            )
            // Example: a perLink of 500 kbps with a base share of 0.6 requires 300. Without
            // layering the full 500 is required.
            val l2capRequired = perLink * (share ?: 1.0)
            val input = StreamGattFallback.GattChildInput(
                gattPoolKeys.size,
                pool.capacity,
                gattChargedKbps(),
                primarySenderCount() * perLink,
                l2capFloor,
                l2capRequired,
                LinkCapacity.budgetKbps(
                    BluetoothTransportOption.BLE_GATT, LinkLoadKind.FAN_OUT, perLink,
                ),
            )
            // The verdict decides admission and supplies the charge stored for admitted children.
            val decision = StreamGattFallback.admitGattChild(input)
            // Every line carries the full numbers, so a decision can be
            // reconstructed from the log alone.
            Log.i(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    StreamGattFallback.poolLine(input, decision, primarySenderCount()),
            )
            // The admitted child's charge counts toward gattChargedKbps at once, so the next
            // candidate sees it.
            if (decision.verdict.admit) {
                gattPoolKeys += peerKey
                gattCharges[peerKey] = decision.chargeKbps
                synchronized(gattRefusals) { gattRefusals.remove(peerKey) }
                admittedPeers += advert
                // Pool membership shapes the primary budget (see
                // fanOutChildren); force a re-evaluation on the next packet.
                lastAdmissionRefreshNs = 0L
            } else {
                val nowNs = System.nanoTime()
                synchronized(gattRefusals) {
                    // The refusal blocks re-dialling for GATT_REFUSAL_COOLDOWN_NS (30 s), unless a
                    // pool-full refusal lapses first.
                    gattRefusals.put(peerKey, decision.verdict, nowNs + GATT_REFUSAL_COOLDOWN_NS, nowNs)
                }
                onStatus(StreamGattFallback.refusalStatus(decision.verdict))
            }
        }
    }

    /**
     * Marks an authenticated sender ready: it receives the replay set of codec
     * configuration and the current pause or media state before live media.
     */
    private fun admitSender(peerKey: String, sender: BluetoothVideoSender) {
        // The closed check, identity check, replay and state delivery all happen under packetLock,
        // so no media packet can reach the sender before its configuration.
        synchronized(packetLock) {
        if (closed.get() || senders[peerKey] !== sender) return
        // A second admission of the same key does nothing.
        if (!connectedPeers.add(peerKey)) return
        // Give the new child the most recent decoder configuration first.
        codecConfiguration.forEach {
            sender.send(it.flags, it.presentationTimeUs, it.payload)
        }
        onConnectionsChanged(connectedPeers.size)
        // A paused broadcaster sends only the pause. A state other than LIVE is sent only when not
        // paused.
        if (paused.get()) sender.pauseStream() else if (mediaState != StreamLifecycleState.LIVE) {
            sender.sendMediaState(mediaState)
        }
        // Fires once for the broadcaster's first ready child. onPeerReady fires for every one.
        if (streamStarted.compareAndSet(false, true)) onFirstConnected()
        onPeerReady()
        }
    }

    // Keys whose sender has already been removed are skipped.
    private fun readySenders(): List<BluetoothVideoSender> =
        connectedPeers.mapNotNull(senders::get)

    // Ready senders without an authenticated node are left out.
    fun connectedPeerLabels(): List<String> {
        return readySenders().mapNotNull { sender ->
            sender.authenticatedPeerNode()?.shortLabel()
        }
    }

    // A recovery key counts only if it names a different, currently registered sender.
    private fun recoveryPreviousSenderKey(peer: BleL2capPeer): String? =
        recoveryKeyOf(peer)
            ?.takeIf { it != peerIdentityKey(peer) }
            ?.takeIf(senders::containsKey)

    // Rotating peers are matched by RecoveryMatching. Others are matched by their hex recovery
    // prefix.
    private fun recoveryKeyOf(peer: BleL2capPeer): String? = if (peer.announcement.rotating) {
        rotatingRecoveryKey(peer)
    } else {
        peer.announcement.recoveryFromNodeIdPrefix?.let(::nodePrefixKey)
    }

    // Without an active logical stream (token 0), rotating recovery never matches.
    private fun rotatingRecoveryKey(peer: BleL2capPeer): String? =
        peer.announcement.takeIf { it.rotating }?.recoveryFromNodeIdPrefix?.let { previousSender ->
            val logical = logicalStreamToken
            if (logical == 0) null
            else RecoveryMatching.match(
                previousSender,
                logical,
                peer.announcement.nodeIdPrefix,
                peer.announcement.streamToken,
                senders.entries.mapNotNull { (key, sender) ->
                    sender.authenticatedPeerNode()?.let { node ->
                        sender.recoveryMediaKey()?.let { RecoveryMatching.Child(key, node, it) }
                    }
                },
            )
        }

    // Does nothing if the replacement has no authenticated node. Otherwise every other registered
    // sender with the same node is removed, its bookkeeping dropped and the sender closed.
    private fun replaceSameNode(peerKey: String, replacement: BluetoothVideoSender) {
        val node = replacement.authenticatedPeerNode() ?: return
        senders.entries.toList().forEach { (existingKey, existing) ->
            if (existingKey != peerKey && existing !== replacement &&
                existing.authenticatedPeerNode() == node && senders.remove(existingKey, existing)
            ) {
                connectedPeers.remove(existingKey); gattPoolKeys.remove(existingKey); gattCharges.remove(existingKey)
                existing.close(); onConnectionsChanged(connectedPeers.size)
            }
        }
    }

    // Times ending in NS are System.nanoTime spans and those ending in MS are handler delays: 2 s
    // refresh, 12 s connect timeout, 6 s stale heartbeat, 250 ms probe, 6 s grace and 30 s GATT
    // cooldown.
    private companion object {
        const val ADMISSION_REFRESH_NS = 2_000_000_000L
        const val CONNECTION_TIMEOUT_MS = 12_000L
        const val RECOVERY_STALE_HEARTBEAT_NS = 6_000_000_000L
        const val RECOVERY_PROBE_INTERVAL_MS = 250L
        const val MAX_CODEC_CONFIGURATION_PACKETS = 4

        // Grace between "all children vanished" and telling the session.
        const val ROUTE_RECOVERY_GRACE_MS = 6_000L
        const val GATT_REFUSAL_COOLDOWN_NS = 30_000_000_000L
    }
}

/**
 * Example: prefix bytes 0a ff give "w:0aff" for a Wi-Fi-only peer, "r:0aff@" plus the device
 * address for a rotating one, and "0aff" otherwise.
 */
internal fun peerIdentityKey(peer: BleL2capPeer): String = when {
    peer.wifiOnly -> "w:${nodePrefixKey(peer.announcement.nodeIdPrefix)}"
    // A rotating announcement is keyed by its node prefix together with the device address.
    peer.announcement.rotating -> "r:${nodePrefixKey(peer.announcement.nodeIdPrefix)}@${peer.device.address}"
    else -> nodePrefixKey(peer.announcement.nodeIdPrefix)
}

/**
 * Each byte becomes two lowercase hex digits, and negative bytes map to their unsigned value, so
 * 0xFF becomes "ff".
 */
private fun nodePrefixKey(prefix: ByteArray): String =
    prefix.joinToString("") { "%02x".format(it) }

/**
 * Attempts that are still the current attempt for their key (same instance) and whose key is not
 * connected.
 */
internal fun <T> broadcasterTimedOutAttempts(
    attempts: Map<String, T>,
    current: Map<String, T>,
    connected: Set<String>
): List<T> = attempts.mapNotNull { (key, attempt) ->
    attempt.takeIf { current[key] === it && key !in connected }
}
