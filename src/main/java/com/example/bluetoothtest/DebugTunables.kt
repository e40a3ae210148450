/*
 * Holds process-wide tuning switches and values in one singleton that other code reads directly.
 * Every var is @Volatile, so a write on one thread is visible to readers on other threads without
 * locking, though no two properties change together atomically. Most setters consult
 * BuildConfig.DEBUG. A release build pins each gated property to a fixed value, while a debug
 * build stores the requested value, sometimes after clamping or a range check. Property
 * initializers write the backing fields without passing through the setters, so every build starts
 * from the declared defaults. nativeOpusSettings copies three of the Opus fields into one
 * NativeOpusSettings value for a caller.
 */
package com.example.bluetoothtest

/**
 * Developer lab knobs.
 *
 * Outside debug builds most setters ignore the requested value and keep the
 * production default.
 */
object DebugTunables {
    /**
     * This compile-time constant feeds both the initializer of callQuietPreRingFailure and the
     * value its setter falls back to outside debug builds. Editing it changes the starting value
     * and the release value together.
     */
    const val CALL_QUIET_PRE_RING_FAILURE_DEFAULT = false

    /**
     * Pattern for a flag that defaults to true. In a release build, writing false gives false ||
     * true = true, so the flag always reads true. In a debug build, writing false gives false ||
     * false = false, and the value is stored.
     */
    @Volatile var playBatteryGuidance: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var localReporting: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var nearbyListUx: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var strangerCallFollowup: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var completeRecentCalls: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var fullScreenCallGuidance: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callReadinessPermissions: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var honestCallStatus: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * Pattern for a nullable override. A debug build stores whatever is written, including null. A
     * release build stores null on every write, and since the initializer is also null, a release
     * build always reads null.
     */
    @Volatile var sourceGattPriority: BleConnectionPriority? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var bitrateModeOverride: Int? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var hardwareQpMin: Int? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var hardwareQpMax: Int? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    /**
     * Pattern for a flag that defaults to false. In a release build, writing true gives true &&
     * false = false, so the flag always reads false. A debug build stores the written value
     * unchanged.
     */
    @Volatile var callLadderFromRequest: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var deliveryRateControl: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var streamDeliveryReports: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var experimentalBoundedMediaAge: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * This property has no custom setter, so an assignment is stored in any build, debug or
     * release.
     */
    @Volatile var experimentalRelayChildMediaAge: Boolean = true
    /**
     * A value is kept only in a debug build and only when it lies in the closed range 0..1.
     * Out-of-range input is dropped, not clamped: 0.5 stays 0.5, while 1.5 becomes null. Writing
     * null always stores null, and a release build always stores null.
     */
    @Volatile var playbackGain: Float? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 0f..1f } }
    @Volatile var linkPacing: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var scanRecovery: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var scanLe1mOnly: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var meetSoftwareFilter: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callListSoftwareFilter: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var dropLeadingBlankFrames: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var gattGapFastFail: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var gattChunkRecovery: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * In a debug build the value is clamped, not rejected: -3 becomes 0 and 2_000_000 becomes
     * 1_000_000. A release build stores 0 on every write, which matches the initializer.
     */
    @Volatile var gattDropReceivedEvery: Int = 0
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0, 1_000_000) else 0 }
    /**
     * The debug range is 0..60 inclusive, so 90 is stored as 60 and -1 as 0. A release build keeps
     * 0.
     */
    @Volatile var injectBlankFrames: Int = 0
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0, 60) else 0 }
    @Volatile var sourceMediaPrewarm: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var dialRecentSighting: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayJoinKeyFrame: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var fastEstablishDials: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var viewerAdmissionBounds: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var streamJoinRetry: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var streamSearchBound: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var calleeNameAfterReveal: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var skipRedundantPriority: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callRingTimeout: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var remoteVideoFit: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callStallTolerance: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callLivenessHangUp: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var weakPairReach: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callLinkShare: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiCarrier: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiWiderReach: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiDirect: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiIcm: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiAllow24ghz: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiShareAttach: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiAwareDerivedPort: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var wifiAwareRequireChannel: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var awareBandStrict: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var aware24GhzAlone: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var awareGoodputGuard: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var wifiProbe: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * Only the three exact strings in the set are accepted, and the check is case-sensitive. In a
     * debug build "Aware" or " aware" is stored as the empty string. A release build stores the
     * empty string for any input.
     */
    @Volatile var wifiForceCarrier: String = ""
        set(value) {
            field = if (BuildConfig.DEBUG && value in setOf("aware", "direct", "bluetooth")) {
                value
            } else ""
        }
    /**
     * Only a strictly positive value survives, and only in a debug build. Writing -100 or 0 stores
     * 0, so 0 is the only non-positive value this field can hold.
     */
    @Volatile var wifiExactKbps: Int = 0
        set(value) { field = if (BuildConfig.DEBUG && value > 0) value else 0 }
    @Volatile var wifiBleStandbyLowPower: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callFpsFollow: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var reachableScanYield: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var bluetoothOnRecovery: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callHandshakeDeadlineAll: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callerAnswerDeadline: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callPreauthDeadlineShort: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callPreInviteDeadline: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var cocAttachSingle: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var fastFailRedialAll: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var fastFirstRedial: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callAdvIdleFast: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callsIndicatorSettles: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var stallRetryOwnBudget: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * A debug build clamps to 0..10_000, so 15_000 is stored as 10_000. A release build stores 0.
     */
    @Volatile var setupStallMs: Long = 0L
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0L, 10_000L) else 0L }
    /**
     * The debug clamp is 0..3_000, so 4_500 becomes 3_000 and -1 becomes 0. A release build stores
     * 0.
     */
    @Volatile var stallSlowAuthMs: Long = 0L
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0L, 3_000L) else 0L }
    @Volatile var relayedBudgetFromHopAuth: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var unifiedConnectPolicy: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callLinkPacing: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var classicPageRandomAddress: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var linkPacerSeed: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var experimentalPeerLinkSeed: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var fanOutEarlyRelease: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var deliveryReports: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var onTimeReports: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var onTimeSeedRaise: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var receiverNodeBaselineP95: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var joinProbeSeed: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var seedRaiseDrainGuard: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayEstablishKeep2M: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var startRateGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * A debug build stores any Double, with no range check. A release build stores null.
     */
    @Volatile var keyFrameShaping: Double? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    /**
     * This is a tri-state Boolean. A debug build can hold true, false or null, while a release
     * build always holds null, so readers must handle null separately from false.
     */
    @Volatile var sharedCocListener: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var stableAdvertisingAddress: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var advNonDiscoverable: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var discoverableWhenNeutral: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var audioGapAlignment: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var voiceCallLowDelay: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callAudioOwnClock: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callStaleAudioDrop: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callFastRecovery: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callVideoRestart: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayChildReanchor: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayChildStallGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayStallHoldoff: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayStallSeparate: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayRefusalEscalation: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayHoldInPlace: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var gattInputFailureEndsLink: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callLinkRenewal: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * The debug clamp is 0..3_600, so 5_000 is stored as 3_600. A release build stores 0.
     */
    @Volatile var callTxStallAfterS: Int = 0
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0, 3_600) else 0 }
    @Volatile var gattReregisterKeepAddress: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var gattFirstWriteCountsControl: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var hopIntegrityResendDiff: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var phyMoveFloodGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var decoderSizeChangeRebuild: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var streamRelayPassthrough: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayUpstreamDck: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayRecoveryGrace: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayParentTrickle: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var viewerLinkSilence: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayParentWatch: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var relayPreferParent: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayPaceHeadOnly: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayPaceLeadCap: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayTimeQueue: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayDrainSustained: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var playoutTimeTarget: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * This field is non-nullable. A debug build clamps to 300..5_000, so 200 becomes 300. A
     * release build restores 1_500 on every write, which equals the initializer.
     */
    @Volatile var timeQueueBudgetMs: Long = 1_500L
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(300L, 5_000L) else 1_500L }
    /**
     * The safe call lets null pass through in every build. In a debug build a non-null value is
     * clamped to 300..5_000 (10_000 becomes 5_000), whereas in a release build takeIf fails and
     * null is stored.
     */
    @Volatile var playoutTimeBudgetMs: Long? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG }?.coerceIn(300L, 5_000L) }
    /**
     * A debug build clamps to 100..1_000, and a release build stores 400. No check ties this floor
     * to timeQueueBudgetMs, so a floor of 1_000 can sit beside a budget of 300.
     */
    @Volatile var timeQueueFloorMs: Long = 400L
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(100L, 1_000L) else 400L }
    @Volatile var callCloseWaitsForPeer: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var cocFreshAcl: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var deferredGattClose: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var lePriorityRetry: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var receiverUiStability: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var streamRowGrouping: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var gattMtuProbe: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var cocSequencedPhy: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var phyAfterPriority: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var psmReadLinkQuiet: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var cocPhyAfterConnect: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var peerAddressBook: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var cocCoalesceSdus: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayCocCoalesce: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * Out-of-range input is rejected, not clamped. In a debug build 5 and 41 become null while 6
     * and 40 are kept. A release build stores null.
     */
    @Volatile var forwarderChildIntervalUnits: Int? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 6..40 } }
    /**
     * This follows the nullable-override rule used by sourceGattPriority: debug stores as written,
     * release stores null.
     */
    @Volatile var forwarderCocPriority: BleConnectionPriority? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var relayReanchor: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * A debug build stores any string, including an empty one. A release build stores null.
     */
    @Volatile var inboundProbe: String? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    /**
     * This field and the three after it have no custom setter. Any Int or null written to them is
     * stored unchanged in every build, with no range check, unlike inboundProbe above.
     */
    @Volatile var inboundProbeDials: Int? = null
    @Volatile var inboundProbeHoldMs: Int? = null
    @Volatile var inboundProbeGapMs: Int? = null
    @Volatile var inboundProbeKbps: Int? = null
    @Volatile var relayPhyGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var directCallHopMemory: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayOnePduMove: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayEstablishFallback: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayEstablishBudget: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayColdStart: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayNoCeilingFloor: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayedRestartGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var fanoutProvenLinks: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var ceilingProbeRecovery: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var adaptivePhy: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var adaptivePhyMemory: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var phySetupStallGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var messageAdaptivePhy: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var streamAdaptivePhy: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var stallRemembersTwoM: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * In a debug build the written value passes through StallRediscover.normalize before it is
     * stored. A release build stores 8_000 on every write, the same as the initializer.
     */
    @Volatile var stallRediscoverMs: Long = 8_000L
        set(value) { field = if (BuildConfig.DEBUG) StallRediscover.normalize(value) else 8_000L }
    @Volatile var rediscoverReleaseWindow: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var setupRetryAclWait: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var stallRetryDials: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var phyMemoryContactKey: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedFirstHopDirect: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedHopRetry: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedHop1m: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayedCandidates: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedHopPhyRetry: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayStartHopGuard: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayedPseudonymousEdges: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedStrangerCalls: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedContactHelper: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * A debug build stores any GattPhySplit or null. A release build stores null, as it does for
     * adaptivePhySplit just below.
     */
    @Volatile var experimentalPhySplit: GattPhySplit? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var adaptivePhySplit: GattPhySplit? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var phyDirectionSplit: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var phyAfterAuth: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var stalledTwoMMove: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * This is another tri-state flag: a release build holds null, and a debug build can also hold
     * true or false.
     */
    @Volatile var phyMoveSkipBacklog: Boolean? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var messageProgressTotal: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var cocSinglePduSdus: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * A debug build stores the written ExperimentalBlePhy, including null. A release build stores
     * null.
     */
    @Volatile var experimentalBlePhy: ExperimentalBlePhy? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    /**
     * Values outside 23..517 are rejected, not clamped. In a debug build 22 and 600 become null,
     * while 23 and 517 are kept. A release build stores null.
     */
    @Volatile var gattRequestMtu: Int? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 23..517 } }
    /**
     * Any write in a release build resets the field to SceneCutShapingMode.OFF, the same value as
     * the initializer.
     */
    @Volatile var sceneCutShaping: SceneCutShapingMode = SceneCutShapingMode.OFF
        set(value) { field = if (BuildConfig.DEBUG) value else SceneCutShapingMode.OFF }
    /**
     * The range is inclusive on both ends. In a debug build 1 and 254 are kept, while 0 and 255
     * become null.
     */
    @Volatile var vp9QuantizerFloor: Int? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 1..254 } }
    @Volatile var experimentalEncoderRanking: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var preferHardwareAv1: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var experimentalAlignedGattWrites: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var experimentalBurstDrain: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * The check uses a closed Double range. In a debug build 4.0 is kept, 4.01 becomes null, and
     * NaN also becomes null because every comparison with it is false.
     */
    @Volatile var playoutBurstGrowth: Double? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 1.0..4.0 } }
    /**
     * The accepted range is 2..600, so 1 and 601 become null rather than being clamped to an end.
     */
    @Volatile var intraRefreshFrames: Int? = null
        set(value) { field = value?.takeIf { BuildConfig.DEBUG && it in 2..600 } }
    @Volatile var encoderBitrateAdjuster: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * A debug build stores the given set as written. A release build stores emptySet() for any
     * write.
     */
    @Volatile var devicePolicyOff: Set<String> = emptySet()
        set(value) { field = if (BuildConfig.DEBUG) value else emptySet() }
    @Volatile var encoderFramerateAdjuster: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var benchmarkLaunch: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var encoderRateTrim: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * This property has no setter, so it can be written in any build, unlike
     * hardwareTemporalLayers on the next line.
     */
    @Volatile var experimentalTemporalLayers: Boolean = false
    @Volatile var hardwareTemporalLayers: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var relayChildThinning: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callVideoFragments: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * In a debug build the value passes through CallFragmentAirtime.clampTargetMs before it is
     * stored. A release build stores 0.
     */
    @Volatile var callFragmentAirtimeMs: Int = 0
        set(value) { field = if (BuildConfig.DEBUG) CallFragmentAirtime.clampTargetMs(value) else 0 }
    /**
     * A debug build stores any CallHeadOfLine.Mode or null. A release build stores null.
     */
    @Volatile var callHeadOfLineMode: CallHeadOfLine.Mode? = null
        set(value) { field = if (BuildConfig.DEBUG) value else null }
    @Volatile var callSpeechLedPlayout: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callAudioHeadroom: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callCodecFallback: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callLegacyLowDelay: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callAudioCoalesce: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callAudioPairs: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var aeadCipherReuse: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * A debug build stores the value with no clamp, so 0 or a negative count is kept. A release
     * build stores 2, which equals the initializer.
     */
    @Volatile var streamAudioBatchFrames: Int = 2
        set(value) { field = if (BuildConfig.DEBUG) value else 2 }
    @Volatile var callLegacyRelief: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callRelayChain: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var relayedCallMeasuredCap: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callLockScreen: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callFirstFrameNow: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callFirstFrameRamp: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callPrewarm: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callCameraFirst: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    @Volatile var callVoiceWhenCameraRefused: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * Both the debug-off path and the initializer read the same constant, so a release build
     * always reports CALL_QUIET_PRE_RING_FAILURE_DEFAULT.
     */
    @Volatile var callQuietPreRingFailure: Boolean = CALL_QUIET_PRE_RING_FAILURE_DEFAULT
        set(value) { field = if (BuildConfig.DEBUG) value else CALL_QUIET_PRE_RING_FAILURE_DEFAULT }
    @Volatile var callEncoderFit: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var swShortfallAvc: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    @Volatile var callAudioConceal: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }
    /**
     * This property has no setter, so it can be switched in any build. It is not part of the
     * snapshot built by nativeOpusSettings, which reads only the FEC, loss-percent and DTX fields.
     */
    @Volatile var callNativeOpus: Boolean = false
    /**
     * This is the first of the three fields that nativeOpusSettings passes positionally, in the
     * order FEC, loss percent, DTX. A release build always reads true here.
     */
    @Volatile var callNativeOpusFec: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }
    /**
     * A debug build clamps to 0..100, so 150 becomes 100 and -5 becomes 0. A release build stores
     * 10, which equals the initializer.
     */
    @Volatile var callNativeOpusLossPercent: Int = 10
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0, 100) else 10 }
    /**
     * A release build always reads false here. nativeOpusSettings reads this field and the two
     * above it one at a time, with no lock around them, so a write racing the snapshot can mix an
     * old value with a new one.
     */
    @Volatile var callNativeOpusDtx: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    /** Snapshot of the current native Opus encoder knobs. */
    internal fun nativeOpusSettings(): NativeOpusSettings =
        NativeOpusSettings(callNativeOpusFec, callNativeOpusLossPercent, callNativeOpusDtx)
}
