/*
 * Keeps the registry of device policy entries: each entry pairs a DeviceMatcher with the effects
 * it turns on, and records the sources, run evidence, confidence and validation behind them.
 * Private PolicySource values and shared selectors come first. Three public Bluetooth entries
 * follow, then coreEntries, which joins the inline family, transport and codec entries with the
 * rule-less proposals. entries adds every area object's list behind them on its first read. Each
 * entry written here goes through the private DevicePolicyEntry factory at the bottom, and each
 * proposal goes through proposal(), which forces empty rules and the proposed flag. Object
 * properties initialize top to bottom, so anything coreEntries reads must be declared above it.
 */
package com.example.bluetoothtest

/**
 * As a Kotlin object it has one instance, and its vals are set once, in textual order, when any
 * member is first touched; only entries waits for its own first read. Calls to DevicePolicyEntry
 * inside this object use the private factory at the bottom, whose parameter names differ from the
 * real constructor's. Entries edited here should use the factory's names (rules, reviewedOn,
 * implementation, notes, testSwitches, isProposal, testArm).
 */
object DevicePolicyRegistry {

    /**
     * The GATT, CoC, Classic and msmnile call entries each add this with LEGACY_CALL_EVIDENCE +
     * this string. List + String appends it as one final element, so each of those evidence lists
     * ends with it as a single line. The msmnile entry then appends its two extra runs after it.
     */
    private const val LEGACY_CALL_COUNTER_EVIDENCE =
        "benchmarks/runs/bmaraw-ab-stream-9c121b30-m31asus-r1 (counter-evidence: the ASUS received " +
        "native AV1 640x480 at 300-1000 kbps over CoC and GATT with 0 freezes, 14.3-14.8 FPS worst " +
        "window, in 12 stream cases)"
    /**
     * Passed as notes by exactly the six entries named in LEGACY_QUALCOMM_CALL, and the factory
     * stores it as confidenceNote. The relay acknowledged-writes and balanced-scan entries use the
     * same family selectors but leave notes at its default.
     */
    private const val LEGACY_CALL_NOTE =
        "Historical ASUS (msmnile) and Redmi Note 9 Pro (atoll) call failures before pacing; no " +
        "Qualcomm, ASUS or AOSP document names these limits. Counter-evidence is listed; the relief " +
        "A/B is pending."

    // Call bitrate caps (kbps) used by the legacy Qualcomm call entries.
    const val LEGACY_COC_CALL_KBPS = 160
    /**
     * Advertised-only value: the Classic entry tells the peer 250 kbps through
     * CallAdvertisedMaxBitrate, while its CallVideoCap sends at most the literal 200, so the peer
     * hears 50 kbps more than is sent. LEGACY_COC_CALL_KBPS instead feeds both the CoC send cap
     * and the CoC advertisement, so one edit there moves both. Changing 250 here leaves the
     * Classic send cap unchanged.
     */
    const val LEGACY_CLASSIC_ADVERTISED_KBPS = 250
    /**
     * Used twice by the msmnile entry, once as the CoC and Classic send cap and once as the value
     * advertised on those transports, so both follow one edit. At that entry's 15 FPS, 110 kbps
     * averages about 7.3 kbit (roughly 917 bytes) per frame, against 1,000 bytes for the CoC
     * profile's 160 kbps at 20 FPS. The atoll entry writes 110 as a literal and does not follow a
     * change here.
     */
    const val MSMNILE_CALL_KBPS = 110

    /**
     * Passed as reviewedOn by every entry in this object except LE_COC_EATT_STRANDED_CHANNELS,
     * which carries its own string. proposal() also passes it for every proposal. Being a const,
     * it is inlined at compile time and has no place in the initialization order.
     */
    private const val REVIEWED = "2026-10-09"

    // Family selectors shared by the legacy call entries below.
    val QCOM_LEGACY_FAMILY = DeviceMatcher(sdkMax = 32, manufacturers = setOf("qcom"))
    /**
     * Built with copy from QCOM_LEGACY_FAMILY, so it keeps sdkMax = 32 and manufacturer "qcom",
     * and adds board "msmnile" and SoC model prefix "sm8150"; later edits to the base selector's
     * sdk or manufacturer carry over. The msmnile call cap and the balanced viewer-scan entry use
     * it. Its call entry caps every transport at 240p and 15 FPS, but applies MSMNILE_CALL_KBPS
     * only to CoC and Classic, so it sets no bitrate for BLE_GATT.
     */
    val QCOM_MSMNILE_FAMILY =
        QCOM_LEGACY_FAMILY.copy(boards = setOf("msmnile"), socModelPrefixes = setOf("sm8150"))
    /**
     * Same copy pattern with two boards, "atoll" and "curtana", and SoC prefix "sm7125"; only the
     * atoll CoC entry uses it. That entry has a send cap alone (15 FPS and a literal 110 kbps on
     * BLE_L2CAP) and no CallAdvertisedMaxBitrate. Its behaviour text counts on the CoC profile's
     * 160 kbps advertisement still reaching the peer, so the peer is told 50 kbps more than this
     * family sends.
     */
    val QCOM_ATOLL_FAMILY =
        QCOM_LEGACY_FAMILY.copy(boards = setOf("atoll", "curtana"), socModelPrefixes = setOf("sm7125"))

    /**
     * 426 x 240 = 102,240 pixels, used by the GATT and CoC profiles and by the msmnile
     * all-transport cap. Worked budgets: GATT's 150 kbps over 15 FPS is 10 kbit (1,250 bytes) per
     * frame, and its 40 ms flush is shorter than the 66.7 ms frame interval. CoC's 160 kbps over
     * 20 FPS is 8 kbit (1,000 bytes) per frame, with a 20 ms flush inside each 50 ms frame
     * interval.
     */
    private val R240P = VideoResolution(426, 240, "240p")
    /**
     * 640 x 360 = 230,400 pixels, 2.25 times 240p; only the Classic profile uses it. Its 200 kbps
     * at 15 FPS averages about 13.3 kbit (roughly 1,667 bytes) per frame. Its CallExtraVideoQueue
     * of 8 frames holds about 0.53 s of video at that rate, and its 20 ms flush fires about three
     * times per 66.7 ms frame interval.
     */
    private val R360P = VideoResolution(640, 360, "360p")

    /**
     * Run directories shared by the GATT, CoC, Classic and msmnile call entries, each of which
     * appends LEGACY_CALL_COUNTER_EVIDENCE after them. The atoll and VP9-decoder entries list
     * their own subsets of these runs, so editing this list does not change theirs.
     */
    private val LEGACY_CALL_EVIDENCE = listOf(
        "benchmarks/runs/three_phone_2026-10-01",
        "benchmarks/runs/three_phone_2026-10-02",
        "benchmarks/runs/tracing_2c59d214",
        "benchmarks/runs/20261003-024421-asus-m31-gatt-call-rawpan320240-vp9-smoke",
        "benchmarks/runs/calls-noloss-m31asus-51cc8028 (cost: CoC audio batch fill p50 380 ms, " +
            "playout 500-800 ms)",
    )
    /**
     * One switch string, attached as testSwitches to exactly the six entries named in
     * LEGACY_QUALCOMM_CALL. The string itself claims every such entry, so an id added to that set
     * also needs this list on its entry.
     */
    private val LEGACY_CALL_SWITCHES = listOf(
        "test_call_legacy_relief=true (call paths only; every LEGACY_QUALCOMM_CALL entry)",
    )

    /**
     * Each PolicySource below takes its kind, a location and a one-line summary, in that order.
     * LE_COC_SERVER_LEAK and the security-ID budget proposal both cite this one. Like every value
     * coreEntries reads, it must stay declared above coreEntries: a property read before its own
     * initializer has run holds null, even though its type is non-null.
     */
    private val LE_COC_SERVER_FREE_FIX = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/system/bt/+/d3c9966624530772fbdc469179726bd9191314c5",
        "'LE-COC: Free LE-COC server resource when BluetoothServerSocket is closed' (2020-01-16, " +
            "b/144148429): closed LE CoC servers kept FDs, PSMs and security IDs; in " +
            "android11-release, backported to android10-qpr2/qpr3, absent from android10-release " +
            "and android10-qpr1",
    )
    /**
     * Cited only by LE_COC_SERVER_LEAK, first in its list. Its branch, android10-release, is the
     * Android 10 level that the entry's sdkMax = 29 covers.
     */
    private val LE_COC_SERVER_FREE_A10 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android10-release/btif/src/btif_sock_l2cap.cc#250",
        "btsock_l2cap_free_l: an LE CoC server only calls BTA_JvFreeChannel (no BTA_JvL2capStopServer)",
    )
    /**
     * Cited by LE_COC_SERVER_LEAK and by the security-ID budget proposal. The count in its summary
     * equals the 18 GAP opens that the leak entry's evidence reports before every listen and
     * connect failed.
     */
    private val JV_SECURITY_IDS = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android10-release/bta/include/bta_jv_api.h#72",
        "BTA_JV_NUM_SERVICE_ID = 18 security IDs shared by RFCOMM/L2CAP/LE CoC servers (Android 10 " +
            "and 11)",
    )
    /**
     * Cited only by the security-ID budget proposal, together with
     * LE_COC_CLIENT_SECURITY_FIX_MODULE and LE_COC_CLIENT_SECURITY_A11. These three records are
     * what that proposal's text uses to decline the Android 11 client premise.
     */
    private val LE_COC_CLIENT_SECURITY_FIX = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/system/bt/+/f4a911c0de8a29437c4a90eb30caa0081bf382e8",
        "'Fix L2cap LE COC security record leaks' (2021-07-27, b/193142224): LE CoC clients " +
            "registered security records that leaked; first in android12-release",
    )
    /**
     * Module-tree counterpart of LE_COC_CLIENT_SECURITY_FIX, again cited only by the security-ID
     * budget proposal. Its summary records the registration calls before and after the change,
     * which the proposal's reasoning depends on.
     */
    private val LE_COC_CLIENT_SECURITY_FIX_MODULE = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/f1ffeeb52168397588be2846d76a06faea1ed1ed",
        "the same fix in packages/modules/Bluetooth (2021-07-27, b/193142224): before it, " +
            "L2CA_RegisterLECoc(psm, p_cb_info, sec_level, cfg) called BTM_SetSecurityLevel(false, " +
            "\"\", 0, sec_level, psm, 0, 0) for every registration and gap_conn freed records by " +
            "service ID; after it, outgoing-only registrations add no record and cleanup uses " +
            "BTM_SecClrServiceByPsm (diff reviewed 2026-10-10)",
    )
    /**
     * Android 11 source record, cited only by the security-ID budget proposal. Its summary places
     * the client leak outside Android 11, which is why that proposal stays a proposal even though
     * its matcher still spans sdkMax = 30.
     */
    private val LE_COC_CLIENT_SECURITY_A11 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android11-release/stack/l2cap/l2c_api.cc#433",
        "android11-release L2CA_RegisterLECoc(psm, p_cb_info) registers no security record; " +
            "gap_conn.cc:272 registers the client record under the JV security ID, gap_conn.cc:1156 " +
            "frees it (BTM_SecClrService) and bta_jv_act.cc:363 frees the JV ID on close, so the " +
            "f1ffeeb5 leak is absent from Android 11",
    )
    /**
     * First of the three sources of GATT_CONTEXT_MAP_RACE. The branch it points at falls inside
     * that entry's sdkMax = 30, and its summary notes the same unsynchronized loop in the Android
     * 10 branch.
     */
    private val CONTEXT_MAP_A11 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/android11-release/src/com/android/bluetooth/gatt/ContextMap.java#283",
        "removeConnectionsByAppId iterates mConnections without synchronization (android10-release " +
            "line 276 too)",
    )
    /**
     * Commit record cited only by GATT_CONTEXT_MAP_RACE. Its summary puts the change in
     * android12-release and in no Android 10 or 11 branch, which matches the entry's upper bound
     * of API 30.
     */
    private val CONTEXT_MAP_FIX = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/1a2c1e97d203bd8e635104c72abdba16944ee3b6",
        "'Fully synchronize access to gatt connections' (2021-02-16, b/178334266): " +
            "ConcurrentModificationException iterating mConnections; first in android12-release, in " +
            "no android10/11 branch",
    )
    /**
     * Cited only by GATT_CONTEXT_MAP_RACE. It records the consequence of an exception during the
     * removal, a client left registered, which is the outcome the entry's deferred close is set
     * against.
     */
    private val GATT_UNREGISTER_A10 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/android10-release/src/com/android/bluetooth/gatt/GattService.java#2190",
        "an exception in the ContextMap removal skips gattClientUnregisterAppNative, leaving the " +
            "client registered",
    )
    /**
     * Cited only by LE_COC_SERVER_LEAK, after JV_SECURITY_IDS. Together with
     * LE_COC_SERVER_FREE_A10, it accounts for the entry keeping one long-lived listener per role
     * instead of one per session.
     */
    private val JV_START_SERVER_A10 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android10-release/bta/jv/bta_jv_act.cc#1090",
        "bta_jv_l2cap_start_server takes one JV security ID per server; only " +
            "bta_jv_l2cap_stop_server frees it",
    )
    /**
     * First of three EATT sources, all cited only by LE_COC_EATT_STRANDED_CHANNELS. Its summary
     * says android13-release behaves the same and android14-release handles the pending channels,
     * which is consistent with that entry stopping at sdkMax = 33.
     */
    private val EATT_REFUSED_A12 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/stack/l2cap/l2c_ble.cc#654",
        "a refused EATT (ECFC) response fails only the first of the 5 channels; the others stay in " +
            "CST_W4_L2CAP_CONNECT_RSP with the EATT registration (stack/eatt/eatt.cc:37-45 sets no " +
            "pL2CA_ConnectCfm_Cb); android13-release is the same; android14-release adds " +
            "l2cble_handle_connect_rsp_neg over pending_ecoc_connection_cids",
    )
    /**
     * Second EATT source. It traces the stranded channels to the null callback, the crash site
     * named in the entry's evidence for a CoC connect after a refused EATT.
     */
    private val EATT_SIGNAL_ID_A12 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/stack/l2cap/l2c_ble.cc#927",
        "an LE CoC response matches the first CCB with that signal id; l2cu_allocate_ccb does not " +
            "reset local_id; l2c_csm_indicate_connection_open then calls the null callback",
    )
    /**
     * Third EATT source. Its ordering, with the CoC CCB allocated before link-up on a fresh ACL,
     * is the condition the entry's behaviour sets up: close the GATT client used for the PSM read,
     * wait up to 2 s for the ACL to drop, then connect.
     */
    private val EATT_START_A12 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/stack/gatt/gatt_main.cc#416",
        "EATT starts on every LE ATT link-up as central; l2c_api.cc:529-540 allocates the CoC CCB " +
            "before link-up, so on a fresh ACL it is ahead of EATT's",
    )
    /**
     * Cited by the three entries that add CallVp9Compatibility: the GATT and Classic profiles and
     * the msmnile cap. The CoC and atoll entries add no such rule and cite nothing. The summary
     * limits this source to the VP9 choice, so all three entries stay EVIDENCE_ONLY.
     */
    private val CDD_VP9_DECODE = PolicySource(
        PolicySourceKind.CDD,
        "https://source.android.com/docs/compatibility/14/android-14-cdd",
        "5.3.7: VP9 decoding of the SD profiles is a MUST on every device (Android 10-16) while no " +
            "VP9 encoder is required (5.2), so VP9 is the call codec every peer decodes; supports " +
            "the VP9 choice, not the family limits",
    )
    /**
     * Cited only by app-bluetooth-toggle-allowed. The API 33 boundary it records matches that
     * entry's sdkMax = 32, and the entry's implementation text names LAST_APP_TOGGLE_SDK = 32, so
     * the two numbers are meant to move together.
     */
    private val ADAPTER_TOGGLE_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter#disable()",
        "deprecated in API 33: for apps targeting TIRAMISU or above enable()/disable() always fail " +
            "and return false",
    )
    /**
     * Cited by codec2-encoder-tie-break and aosp-codec2-opus-decoder-first. Their component
     * prefixes nest: c2.android.opus.decoder matches both "c2." and "c2.android.", a c2. name
     * outside c2.android. matches only the first, and an OMX. name matches neither but falls under
     * the QP proposal's "OMX." prefix.
     */
    private val CDD_CODEC_NAMES = PolicySource(
        PolicySourceKind.CDD,
        "https://source.android.com/docs/compatibility/16/android-16-cdd",
        "5.1.9 Media Codec Security (same in Android 10-16): Codec 2.0 STRONGLY RECOMMENDED [C-SR]; " +
            "c2.android.* and OMX.google.* names MUST be AOSP-based [C-3-3]/[C-2-2]",
    )
    /**
     * Cited only by codec2-encoder-tie-break, which is marked PARTIAL. This record and
     * CDD_CODEC_NAMES cover Codec 2.0 naming and its default, not the tie-break order itself, and
     * that entry's evidence has no A/B for the order.
     */
    private val CODEC2_DEFAULT = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/frameworks/av/+/3c4b455145752aa57ee4777ac94e8b4c32fd59f7",
        "'media: enable Codec 2.0 by default' (2019-05-10), in android10-release",
    )
    /**
     * Cited by codec2-encoder-tie-break, backing its note that only the Codec2 path honours QP
     * bounds, and by the OMX QP-bounds proposal, which builds on the same mapping.
     */
    private val CCODEC_QP = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/frameworks/av/+/refs/heads/android12-release/media/codec2/sfplugin/CCodec.cpp#1151",
        "video-qp-{i,p,b}-{min,max} become C2StreamPictureQuantizationTuning only on the Codec2 " +
            "path; media/libstagefright/ACodec.cpp (OMX) has no video-qp mapping",
    )
    /**
     * Commit record cited only by the OMX QP-bounds proposal, next to CCODEC_QP and QP_FEATURE.
     */
    private val QP_REWORK = PolicySource(
        PolicySourceKind.AOSP_COMMIT,
        "https://android.googlesource.com/platform/frameworks/av/+/a9a724a0d1b6947c280fd2e3f01b78f3b12bb9a4",
        "'Rework how QP bounds are passed' (2021-03-10)",
    )
    /**
     * Cited only by the OMX QP-bounds proposal, which would gate the QP-bound experiment on this
     * feature. The API 31 level in its summary bounds where that gate can be consulted.
     */
    private val QP_FEATURE = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/MediaCodecInfo.CodecCapabilities#FEATURE_QpBounds",
        "FEATURE_QpBounds (API 31): the encoder supports the video-qp bound keys",
    )
    /**
     * Cited by aosp-codec2-opus-decoder-first, alongside SOFT_OPUS_C2 and OPUS_CSD_DOC. Together
     * they contrast how the two decoder families take the Opus headers, which is the basis for
     * that entry trying c2.android. components before the framework's choice.
     */
    private val SOFT_OPUS_OMX = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/frameworks/av/+/refs/heads/android10-release/media/libstagefright/codecs/opus/dec/SoftOpus.cpp#424",
        "OMX.google.opus.decoder takes the first three input buffers as OpusHead, pre-skip and " +
            "pre-roll by count",
    )
    /**
     * First source of the Opus entry. The component it describes, c2.android.opus.decoder, falls
     * under that entry's "c2.android." prefix and also under the broader "c2." prefix of the
     * encoder tie-break.
     */
    private val SOFT_OPUS_C2 = PolicySource(
        PolicySourceKind.AOSP_SOURCE,
        "https://android.googlesource.com/platform/frameworks/av/+/refs/heads/android10-release/media/codec2/components/opus/C2SoftOpusDec.cpp#247",
        "c2.android.opus.decoder accepts a bare OpusHead or the combined AOPUSHDR/AOPUSDLY/AOPUSPRL " +
            "block",
    )
    /**
     * API reference for the Opus csd-0, csd-1 and csd-2 layout, cited only by the Opus decoder
     * entry.
     */
    private val OPUS_CSD_DOC = PolicySource(
        PolicySourceKind.API_REFERENCE,
        "https://developer.android.com/reference/android/media/MediaCodec",
        "codec-specific data table: Opus csd-0 identification header, csd-1 pre-skip (ns), csd-2 " +
            "seek pre-roll (ns)",
    )

    /**
     * Public, and also placed inside coreEntries by reference, so it must stay declared above that
     * list. sdkMax = 30 is the "Android 10/11" of its title. Its single rule is
     * DeferredGattClientClose, and its test switch forces the rule on or off whatever the matcher
     * says.
     */
    val GATT_CONTEXT_MAP_RACE = DevicePolicyEntry(
        id = "gatt-context-map-race",
        title = "Android 10/11 GattService ContextMap race: deferred GATT close",
        matcher = DeviceMatcher(sdkMax = 30),
        rules = listOf(DeferredGattClientClose),
        behaviour = "Close a GATT client only after its disconnect completes or 2 s " +
            "(GattClientTeardown); an expired control attempt is cancelled first so its late " +
            "callbacks do nothing.",
        sources = listOf(CONTEXT_MAP_A11, CONTEXT_MAP_FIX, GATT_UNREGISTER_A10),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "benchmarks/runs/bmaraw-ab-stream-9c121b30-s24a15s-run2c (0017 " +
                "a15s-bluetooth-19107.log:690-710: ConcurrentModificationException 22 ms after " +
                "clientDisconnect)",
            "benchmarks/runs/lane-b-r3-529f36cc (0007: the same exception class on the ASUS, " +
                "Android 11)",
            "benchmarks/runs/bmaraw-ab-stream-9c121b30-s24a15s-run3d",
        ),
        confidence = PolicyConfidence.HIGH,
        reviewedOn = REVIEWED,
        implementation = "GattClientTeardown.deferredFor (d587725; scoped through the first " +
            "DeviceFamilyPolicy in 9284736)",
        notes = "high for the race; unproven as the cause of the run3d discovery outage",
        testSwitches = listOf("test_deferred_gatt_close=true|false (forces either on any stack)"),
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
    )

    /**
     * Public and listed in coreEntries. Its sdkMax = 29 is one level below the ContextMap race's
     * 30, so an API 30 device gets the deferred GATT close but not the shared listener. The
     * security-ID budget proposal leaves Android 10 servers to this entry, so this bound and that
     * proposal's text should stay in step.
     */
    val LE_COC_SERVER_LEAK = DevicePolicyEntry(
        id = "le-coc-server-leak",
        title = "Android 10 LE CoC server leak: one long-lived listener per role",
        matcher = DeviceMatcher(sdkMax = 29),
        rules = listOf(SharedLeCocListener),
        behaviour = "Keep one long-lived LE CoC listener per role and lease it to sessions " +
            "(CocListenerHub); fixed stacks open and close one listener per session.",
        sources = listOf(LE_COC_SERVER_FREE_A10, LE_COC_SERVER_FREE_FIX,
            JV_SECURITY_IDS, JV_START_SERVER_A10),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "benchmarks/runs/bmaraw-ab-call-e3351065-r1 (0007 a15s-bluetooth-25059.log:189-190: " +
                "18 GAP opens, then every listen and connect failed)",
            "benchmarks/runs/lane-a-matrix-529f36cc",
        ),
        confidence = PolicyConfidence.HIGH,
        reviewedOn = REVIEWED,
        implementation = "CocListeners.sharedEnabledFor (d587725; scoped to Android 10 " +
            "through the first DeviceFamilyPolicy in 9284736)",
        notes = "high for stock Android 10; OEM backports of d3c996662453 (android10-qpr2/qpr3 " +
            "carry it) are not detected",
        testSwitches = listOf("test_coc_shared_listener=true|false (forces either on any stack)"),
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
    )

    /**
     * Public and listed in coreEntries. sdkMin = 31 with sdkMax = 33 covers API 31, 32 and 33.
     * Unlike every other entry in this object, it passes its own reviewedOn string instead of
     * REVIEWED, so changing REVIEWED leaves it as is. Its one rule is FreshAclLeCocClient, and the
     * wait for the ACL to drop is bounded at 2 s.
     */
    val LE_COC_EATT_STRANDED_CHANNELS = DevicePolicyEntry(
        id = "le-coc-eatt-stranded-channels",
        title = "Android 12/13 refused-EATT stranded L2CAP channels: LE CoC client on a fresh ACL",
        matcher = DeviceMatcher(sdkMin = 31, sdkMax = 33),
        rules = listOf(FreshAclLeCocClient),
        behaviour = "Read the PSM over GATT, close that GATT client and wait (<= 2 s) for " +
            "the ACL to drop, connect the CoC on a fresh ACL, then reattach a GATT client " +
            "for priority/PHY (BleCocClient).",
        sources = listOf(EATT_REFUSED_A12, EATT_SIGNAL_ID_A12, EATT_START_A12),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "benchmarks/runs/xpair2-s24m31-431d40dc (0003 m31-bluetooth-9989.log " +
                "19:56:11.217-12.433: M31 (Android 12) SIGSEGV pc 0 in " +
                "l2c_csm_indicate_connection_open 12 ms after its CoC request to the S24 " +
                "(Android 14, EATT refused 0x0005 unencrypted); 6 of 6 saved M31 CoC connects " +
                "after a refused EATT crashed, 0 of 293 without one)",
        ),
        confidence = PolicyConfidence.HIGH,
        reviewedOn = "2026-10-10",
        implementation = "BleCocClient.freshAclFor (81a3289; first DeviceFamilyPolicy entry " +
            "format)",
        notes = "high for the crash mechanism; the fresh-ACL avoidance is unmeasured on phones",
        testSwitches = listOf("test_coc_fresh_acl=true|false (forces either on any stack)"),
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
    )

    /**
     * Ids of the six legacy call entries, written by hand; nothing derives them from coreEntries.
     * Renaming one of those ids or adding a call entry needs the same change here. The relay
     * acknowledged-writes and balanced-scan entries use the same family selectors but are left
     * out. Every member carries both LEGACY_CALL_SWITCHES and LEGACY_CALL_NOTE.
     */
    val LEGACY_QUALCOMM_CALL: Set<String> = setOf(
        "qcom-legacy-gatt-call",
        "qcom-legacy-coc-call",
        "qcom-legacy-classic-call",
        "qcom-msmnile-call",
        "qcom-atoll-coc-call",
        "qcom-legacy-call-vp9-software-decoder",
    )

    /**
     * Built once while the object initializes: eight family entries, the three public entries, the
     * toggle entry and three codec entries, then the eleven proposals, for 26 in all. proposals()
     * also runs at this point, so every source it cites must be declared above. proposal() gives
     * each proposal empty rules, implementation "Proposal (not implemented)", proposed = true and
     * REVIEWED, and routes its confidenceNote through notes. No step here removes a repeated id.
     */
    private val coreEntries: List<DevicePolicyEntry> = listOf(
        // ---- Legacy Qualcomm private-call profile ----
        DevicePolicyEntry(
            id = "qcom-legacy-gatt-call",
            title = "Legacy Qualcomm GATT call profile",
            matcher = QCOM_LEGACY_FAMILY,
            rules = listOf(
                CallVideoCap(setOf(BluetoothTransportOption.BLE_GATT), R240P, 15, 150),
                CallAudioBitrate(setOf(BluetoothTransportOption.BLE_GATT), 16_000),
                CallAudioPairing(setOf(BluetoothTransportOption.BLE_GATT)),
                CallMediaFlushInterval(
                    setOf(BluetoothTransportOption.BLE_GATT),
                    40L,
                ),
                CallVp9Compatibility(setOf(BluetoothTransportOption.BLE_GATT)),
            ),
            behaviour = "GATT private calls send VP9 (not AV1) at <=426x240, <=15 FPS, <=150 kbps " +
                "with Opus 16 kbps in paired records and 40 ms write coalescing, and advertise " +
                "VP9-only decoding.",
            sources = listOf(CDD_VP9_DECODE),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = LEGACY_CALL_EVIDENCE + LEGACY_CALL_COUNTER_EVIDENCE,
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "BluetoothStackCompatibility.legacyQualcommGattCallFlushIntervalMs " +
                "(40 ms) and the legacyGatt branches of PrivateCallMedia." +
                "privateCallVideoSettings/AudioBitRate/pairPrivateCallAudioForRoute, " +
                "VideoCodec.privateCallCodec, privateCallDecodeCodecMask",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
        DevicePolicyEntry(
            id = "qcom-legacy-coc-call",
            title = "Legacy Qualcomm LE CoC call profile",
            matcher = QCOM_LEGACY_FAMILY,
            rules = listOf(
                CallVideoCap(
                    setOf(BluetoothTransportOption.BLE_L2CAP),
                    R240P,
                    20,
                    LEGACY_COC_CALL_KBPS,
                ),
                CallAdvertisedMaxBitrate(
                    setOf(BluetoothTransportOption.BLE_L2CAP),
                    LEGACY_COC_CALL_KBPS,
                ),
                CallAudioBitrate(setOf(BluetoothTransportOption.BLE_L2CAP), 16_000),
                CallAudioPairing(setOf(BluetoothTransportOption.BLE_L2CAP)),
                CallMediaFlushInterval(
                    setOf(BluetoothTransportOption.BLE_L2CAP),
                    20L,
                ),
                CallConstrainedPlayback(setOf(BluetoothTransportOption.BLE_L2CAP)),
            ),
            behaviour = "CoC private calls cap video at <=426x240, <=20 FPS, <=160 kbps, advertise " +
                "160 kbps to the peer, send Opus 16 kbps in 20-packet records, coalesce writes " +
                "every 20 ms and start with the constrained call buffer.",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = LEGACY_CALL_EVIDENCE + LEGACY_CALL_COUNTER_EVIDENCE,
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "PrivateCallMedia legacyCoc branches, " +
                "privateCallCapabilityMaxBitrateKbps (CONSTRAINED_COC_BITRATE_KBPS), " +
                "privateCallMediaFlushIntervalMs, privateCallPlaybackDelayProfile",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
        DevicePolicyEntry(
            id = "qcom-legacy-classic-call",
            title = "Legacy Qualcomm Classic call profile",
            matcher = QCOM_LEGACY_FAMILY,
            rules = listOf(
                CallVideoCap(
                    setOf(BluetoothTransportOption.CLASSIC_RFCOMM),
                    R360P,
                    15,
                    200,
                ),
                CallAdvertisedMaxBitrate(
                    setOf(BluetoothTransportOption.CLASSIC_RFCOMM),
                    LEGACY_CLASSIC_ADVERTISED_KBPS,
                ),
                CallAudioBitrate(setOf(BluetoothTransportOption.CLASSIC_RFCOMM), 16_000),
                CallAudioPairing(setOf(BluetoothTransportOption.CLASSIC_RFCOMM)),
                CallMediaFlushInterval(
                    setOf(BluetoothTransportOption.CLASSIC_RFCOMM),
                    20L,
                ),
                CallExtraVideoQueue(
                    setOf(BluetoothTransportOption.CLASSIC_RFCOMM),
                    8,
                ),
                CallConstrainedPlayback(setOf(BluetoothTransportOption.CLASSIC_RFCOMM)),
                CallVp9Compatibility(setOf(BluetoothTransportOption.CLASSIC_RFCOMM)),
            ),
            behaviour = "Classic private calls send VP9 at <=640x360, <=15 FPS, <=200 kbps, " +
                "advertise 250 kbps, send Opus 16 kbps in paired records, coalesce writes every " +
                "20 ms, add 8 decode-queue frames and start with the constrained call buffer.",
            sources = listOf(CDD_VP9_DECODE),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = LEGACY_CALL_EVIDENCE + LEGACY_CALL_COUNTER_EVIDENCE,
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "PrivateCallMedia legacyRfcomm branch " +
                "(LEGACY_RFCOMM_SEND_BITRATE_KBPS 200, CONSTRAINED_RFCOMM_BITRATE_KBPS 250), " +
                "privateCallVideoQueueCapacity",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
        DevicePolicyEntry(
            id = "qcom-msmnile-call",
            title = "Qualcomm msmnile (SM8150) call cap",
            matcher = QCOM_MSMNILE_FAMILY,
            rules = listOf(
                CallVideoCap(ALL_TRANSPORTS, R240P, 15),
                CallVideoCap(
                    setOf(BluetoothTransportOption.BLE_L2CAP, BluetoothTransportOption.CLASSIC_RFCOMM),
                    maxVideoKbps = MSMNILE_CALL_KBPS,
                ),
                CallAdvertisedMaxBitrate(
                    setOf(BluetoothTransportOption.BLE_L2CAP, BluetoothTransportOption.CLASSIC_RFCOMM),
                    MSMNILE_CALL_KBPS,
                ),
                CallVp9Compatibility(ALL_TRANSPORTS),
            ),
            behaviour = "On every transport calls use VP9 at <=426x240 and <=15 FPS; on CoC and " +
                "Classic video is capped and advertised at 110 kbps (the 'ASUS legacy 426x240 cap').",
            sources = listOf(CDD_VP9_DECODE),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = LEGACY_CALL_EVIDENCE + LEGACY_CALL_COUNTER_EVIDENCE + listOf(
                "benchmarks/runs/media-workflow-7396b46e-call",
                "benchmarks/runs/calls-noloss-m31asus-51cc8028",
            ),
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "BluetoothStackCompatibility.isLegacyQualcommMsmnileStack; " +
                "PrivateCallMedia legacyMsmnile and MSMNILE_COC_BITRATE_KBPS; " +
                "VideoCodec.privateCallCodec CoC exception",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
        DevicePolicyEntry(
            id = "qcom-atoll-coc-call",
            title = "Qualcomm atoll (SM7125) CoC call cap",
            matcher = QCOM_ATOLL_FAMILY,
            rules = listOf(
                CallVideoCap(
                    setOf(BluetoothTransportOption.BLE_L2CAP),
                    maxFps = 15,
                    maxVideoKbps = 110,
                ),
            ),
            behaviour = "CoC calls from this family send <=15 FPS and <=110 kbps (the peer is " +
                "still told 160 kbps).",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = listOf(
                "benchmarks/runs/three_phone_2026-10-01",
                "benchmarks/runs/three_phone_2026-10-02",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedOn = REVIEWED,
            implementation = "BluetoothStackCompatibility.isLegacyQualcommAtollStack; " +
                "PrivateCallMedia ATOLL_COC_SEND_BITRATE_KBPS",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
        DevicePolicyEntry(
            id = "qcom-legacy-call-vp9-software-decoder",
            title = "Legacy Qualcomm call VP9 software decoder",
            matcher = QCOM_LEGACY_FAMILY,
            rules = listOf(
                CallPreferredDecoder(codecId = 2, decoderName = "c2.android.vp9.decoder"),
            ),
            behaviour = "Incoming call VP9 is decoded by the AOSP software decoder " +
                "c2.android.vp9.decoder (when it accepts the format) instead of the framework's " +
                "first choice.",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = listOf(
                "benchmarks/runs/20261003-024421-asus-m31-gatt-call-rawpan320240-vp9-smoke",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedOn = REVIEWED,
            implementation = "BluetoothStackCompatibility.privateCallPreferredDecoderName",
            notes = LEGACY_CALL_NOTE,
            testSwitches = LEGACY_CALL_SWITCHES,
            area = PolicyArea.CODEC,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),

        DevicePolicyEntry(
            id = "qcom-legacy-call-relay-gatt-acknowledged-writes",
            title = "Legacy Qualcomm call-relay GATT writes with response (Experimental arm: " +
                "applied only with test_relay_gatt_acknowledged_writes=true)",
            matcher = QCOM_LEGACY_FAMILY,
            rules = listOf(
                CallRelayAcknowledgedGattWrites,
            ),
            behaviour = "Only with the Experimental arm test_relay_gatt_acknowledged_writes=true " +
                "(DEBUG): the hidden one-hop call relay opens its downstream GATT link with " +
                "acknowledged writes paced at 24 KB/s. Off by default: the relay writes without " +
                "response, as on every other phone.",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = listOf(
                "none located for the rule itself: it predates the git history and no retained " +
                    "run before 2026-11-10 has a legacy-Qualcomm call relay",
                "benchmarks/runs/l2q27ab-20261110g: relayed calls S22 -> ASUS -> A15s, interleaved " +
                    "A/B on one build; rule on (control) 0 of 3 calls held 60 s, each with the " +
                    "A15s dropping write responses (\"Sending response failed\"), \"GATT video " +
                    "write timed out\", 25-43 records forwarded, relay closed at 18-26 s; rule off " +
                    "(test_device_policy_off) 2 of 3 held 60 s with 4023-4034 records forwarded " +
                    "and none of those symptoms, the third failed on the other hop (S22-ASUS " +
                    "notification status 129); ASUS -> S22 -> A15s (S22 relays, rule does not " +
                    "match) held 2 of 2",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedOn = REVIEWED,
            implementation = "BluetoothPrivateCallRelay: " +
                "legacyQualcommGattCallFlushIntervalMs(...) > 0 as acknowledgedWrites",
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.EXPERIMENTAL,
            // Applied only while the DEBUG switch is on.
            testArm = PolicyArm("test_relay_gatt_acknowledged_writes=true") {
                // The lambda reads GattSwitches.relayAcknowledgedWrites each time it is invoked,
                // not when coreEntries is built, so a switch changed later is seen on the next
                // invocation. The entry is EXPERIMENTAL, has no testSwitches and is outside
                // LEGACY_QUALCOMM_CALL. Its only rule is CallRelayAcknowledgedGattWrites.
                GattSwitches.relayAcknowledgedWrites
            },
        ),

        DevicePolicyEntry(
            id = "qcom-msmnile-classic-source-balanced-scan",
            title = "msmnile Classic source: no continuous low-latency viewer scan",
            matcher = QCOM_MSMNILE_FAMILY,
            rules = listOf(ClassicSourceBalancedViewerScan),
            behaviour = "A Classic broadcast source on this family scans for viewer requests with " +
                "balanced scanning instead of continuous low latency.",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = listOf(
                "benchmarks/runs/coverage-av1-c39c75b6",
                "benchmarks/runs/coverage-av1-5a709ed5",
            ),
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "BluetoothStackCompatibility.LegacyQualcommClassicCompatibility / " +
                "useContinuousLowLatencyViewerDiscovery",
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),

        GATT_CONTEXT_MAP_RACE,
        LE_COC_SERVER_LEAK,
        LE_COC_EATT_STRANDED_CHANNELS,

        DevicePolicyEntry(
            id = "app-bluetooth-toggle-allowed",
            title = "App may toggle Bluetooth (API <= 32)",
            matcher = DeviceMatcher(sdkMax = 32),
            rules = listOf(AppBluetoothRestartAllowed),
            behaviour = "The DEBUG bt_restart control may turn the adapter off and on (idle " +
                "only); refused on API 33+.",
            sources = listOf(ADAPTER_TOGGLE_DOC),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            // Code path written; no phone run of the refusal yet.
            evidence = listOf("none: refusal path only; no phone run yet"),
            confidence = PolicyConfidence.HIGH,
            reviewedOn = REVIEWED,
            implementation = "BluetoothRestart.allowed (LAST_APP_TOGGLE_SDK = 32), commit d587725",
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        // Upstream-documented: Codec 2.0 naming and its default-on history.
        DevicePolicyEntry(
            id = "codec2-encoder-tie-break",
            title = "Prefer Codec2 encoders at equal rank",
            matcher = DeviceMatcher(),
            rules = listOf(PreferredEncoderTieBreak),
            behaviour = "Among encoders equal on hardware, codec and surface input, Codec2 (c2.*) " +
                "components sort before OMX ones; only the Codec2 path honours QP bounds.",
            sources = listOf(CDD_CODEC_NAMES, CODEC2_DEFAULT, CCODEC_QP),
            sourceStatus = PolicySourceStatus.PARTIAL,
            // Ordering rule only: no A/B of Codec2-first against OMX-first.
            evidence = listOf("none: ordering rule; no A/B against OMX-first"),
            confidence = PolicyConfidence.MEDIUM,
            reviewedOn = REVIEWED,
            implementation = "VideoCodec.availableEncoders sort: thenBy { encoderName.startsWith(\"c2.\") }",
            component = CodecComponentMatcher(prefixes = setOf("c2.")),
            area = PolicyArea.CODEC,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),
        DevicePolicyEntry(
            id = "aosp-codec2-opus-decoder-first",
            title = "Try AOSP Codec2 Opus decoders first",
            matcher = DeviceMatcher(),
            rules = listOf(PreferredOpusDecoder),
            behaviour = "Opus decoding tries c2.android.* components before the framework's " +
                "choice and the rest.",
            sources = listOf(SOFT_OPUS_C2, SOFT_OPUS_OMX, OPUS_CSD_DOC, CDD_CODEC_NAMES),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            evidence = listOf(
                "benchmarks/runs/lane-a-matrix-529f36cc",
                "benchmarks/runs/a15s-opusfix-5a2d93a7",
            ),
            confidence = PolicyConfidence.HIGH,
            reviewedOn = REVIEWED,
            implementation = "OpusAudioDecoder.opusDecoderCandidates",
            component = CodecComponentMatcher(prefixes = setOf("c2.android.")),
            area = PolicyArea.CODEC,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),

        DevicePolicyEntry(
            id = "c2-android-vp9-decoder-in-place-recovery",
            title = "Recreate a failed AOSP software VP9 call decoder",
            matcher = DeviceMatcher(),
            rules = listOf(DecoderInPlaceRecovery(maxAttempts = 2)),
            behaviour = "When c2.android.vp9.decoder throws a CodecException in a call, it is " +
                "recreated in place (at most twice) and waits for a keyframe.",
            sources = emptyList(),
            sourceStatus = PolicySourceStatus.EVIDENCE_ONLY,
            evidence = listOf("benchmarks/runs/three_phone_2026-10-01"),
            confidence = PolicyConfidence.LOW,
            reviewedOn = REVIEWED,
            implementation = "PrivateCallMedia.canRecoverPrivateCallVideoDecoder",
            component = CodecComponentMatcher(names = setOf("c2.android.vp9.decoder")),
            area = PolicyArea.CODEC,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),
    ) + proposals()

    // Core entries and proposals first, then every area's entries; built on first use.
    val entries: List<DevicePolicyEntry> by lazy {
        // With lazy's default synchronized mode, the list is computed once under a lock, and
        // concurrent first readers all get the same instance. If computing it throws, the
        // exception reaches the caller, nothing is stored and the next read tries again. The
        // result keeps every repeated id and exactly the order of its parts.
        coreEntries + areaEntryLists().flatten()
    }

    /**
     * Fifteen lists, one per area object; NativeCompat exposes policyEntries rather than entries.
     * Reading each property initializes that object on first touch, and only the lazy entries
     * calls this function, so that happens on the first read of entries. A list's place here fixes
     * its place in entries, after all of coreEntries. Nothing in this object checks that a
     * proposal's supersededBy id names an entry in these lists.
     */
    private fun areaEntryLists(): List<List<DevicePolicyEntry>> = listOf(
        CodecPolicy.entries,
        YuvPolicy.entries,
        BluetoothTransportPolicy.entries,
        BackgroundPolicy.entries,
        MemoryThermalPolicy.entries,
        NativeCompat.policyEntries,
        PeerLabelPolicy.entries,
        ScanPolicy.entries,
        ServiceFamilyPolicy.entries,
        AudioPolicyEntries.entries,
        CocPolicy.entries,
        CameraPolicy.entries,
        AdvertisingPolicy.entries,
        PhyLinkPolicy.entries,
        WifiFamilyPolicy.entries,
    )

    // ---- Proposals: not implemented anywhere, kept as a worklist ----

    private fun proposals(): List<DevicePolicyEntry> = listOf(
        proposal(
            id = "android-10-11-le-coc-security-id-budget",
            title = "Android 10/11 LE CoC security-ID budget",
            matcher = DeviceMatcher(sdkMax = 30),
            behaviour = "Turn on the CoC registration count and automatic GATT fallback " +
                "(test_coc_auto_gatt, Q4 option A) by default on these stacks. Not promoted " +
                "(source review 2026-10-10): the client security-record leak that f1ffeeb5/f4a911c0 " +
                "fix came with the Android 12 L2CA_RegisterLECoc(sec_level) refactor; " +
                "android11-release registers a client record under its JV security ID and frees " +
                "it on close, so the Android 11 client premise is unsupported. Android 10 servers " +
                "stay covered by le-coc-server-leak (API <= 29).",
            sources = listOf(LE_COC_SERVER_FREE_FIX, LE_COC_CLIENT_SECURITY_FIX,
                LE_COC_CLIENT_SECURITY_FIX_MODULE, LE_COC_CLIENT_SECURITY_A11, JV_SECURITY_IDS),
            evidence = listOf(
                "benchmarks/runs/lane-a-matrix-529f36cc",
                "benchmarks/runs/bmaraw-ab-call-9c121b30-s24a15s-run2c",
            ),
            status = PolicySourceStatus.PARTIAL,
            confidence = PolicyConfidence.LOW,
            supersededBy = null,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),

        proposal(
            id = "android-11-coc-small-sdu-coalescing",
            title = "Android <= 11 LE CoC: coalesce small SDUs",
            matcher = DeviceMatcher(sdkMax = 30),
            behaviour = "Write CoC media in SDUs of up to 8,000 bytes instead of 245-byte " +
                "single-PDU SDUs, so a 50 KB keyframe is 7 SDUs (about 10 or fewer outstanding) " +
                "instead of 205, without pacing or drops. On these stacks every app write is one " +
                "SDU in its own buffer, L2CAP counts congestion in queued SDUs and a write that " +
                "meets congestion is freed. Candidate for the ASUS (Android 11) Bluetooth crash; " +
                "no backtrace yet. DEBUG test_coc_coalesce_sdus=true applies it where this matcher " +
                "holds; it replaces test_coc_single_pdu_sdus there (the 251+4-octet K-frame split " +
                "returns for MPS-251 peers).",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/system/bt/+/refs/heads/android11-release/btif/src/btif_sock_l2cap.cc#1032",
                    "btsock_l2cap_signaled reads one SOCK_SEQPACKET message per signal into its " +
                        "own BT_HDR and posts one BTA_JvL2capWrite per message, so each app " +
                        "write is one SDU buffer",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/system/bt/+/refs/heads/android11-release/bta/jv/bta_jv_act.cc#1182",
                    "bta_jv_l2cap_write frees the message when the channel is congested (status " +
                        "FAILURE); btif on_l2cap_write_done ignores the status and counts the " +
                        "bytes as sent",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/system/bt/+/refs/heads/android11-release/stack/l2cap/l2c_main.cc#997",
                    "L2CA_DataWrite frees the data and returns L2CAP_DW_FAILED when cong_sent is " +
                        "set",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/system/bt/+/refs/heads/android11-release/stack/l2cap/l2c_utils.cc#3440",
                    "l2cu_check_channel_congestion: congested when the xmit_hold_q SDU count " +
                        "exceeds buff_quota",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_COMMIT,
                    "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/471249f472d11297915cbcd9e52736219607833b",
                    "'Fix L2CAP hold queue null pointer issue' (2021-08, Xiaomi): l2c_csm.cc " +
                        "enqueued a null buffer",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_COMMIT,
                    "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/46bd51ede06ccda8aefaba46172d75d88f61e510",
                    "'Fix potential data loss when writing to congested L2CAP CoC' (2022-03-24, " +
                        "b/223974328); first in android13-release",
                ),
            ),
            evidence = listOf(
                "none attributed: the ASUS Bluetooth crash has no backtrace; CocSocketOutput's " +
                    ">11.6 KB SDU corruption bounds the size",
            ),
            status = PolicySourceStatus.PARTIAL,
            confidence = PolicyConfidence.LOW,
            supersededBy = null,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.EXPERIMENTAL,
        ),

        proposal(
            id = "pre-android-13-coc-congested-write-loss",
            title = "Android <= 12 CoC data loss under congestion",
            matcher = DeviceMatcher(sdkMax = 32),
            behaviour = "Forwarding LE CoC writers (call relays, stream relays and forwarders, and " +
                "a helper's parent link once it becomes a relay hop) write SDUs of up to 8,000 " +
                "bytes (within the peer's receive limit) instead of 245-byte single-PDU SDUs, so " +
                "the SDU-counted L2CAP queue stays below its congestion quota for the same bytes; " +
                "nothing is paced or dropped and endpoint links are unchanged. Before Android 13 " +
                "btif_sock_thread could read stale poll entries while several sockets were busy " +
                "and drop data read from a socket whose channel was congested. A 'Secure link " +
                "decrypt failed' or record-sequence failure on a hop from such a forwarder is a " +
                "candidate stack data loss (the hop_integrity line tells a shifted stream from a " +
                "changed byte). DEBUG test_relay_coc_coalesce=true applies it where this matcher " +
                "holds.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.AOSP_COMMIT,
                    "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/46bd51ede06ccda8aefaba46172d75d88f61e510",
                    "'Fix potential data loss when writing to congested L2CAP CoC' (2022-03-24, " +
                        "b/223974328): several poll events in one poll call, poll_count raised " +
                        "without updating pfds, process_data_sock reads stale entries and the " +
                        "data read is dropped because the channel is congested; first in " +
                        "android13-release",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/btif/src/btif_sock_thread.cc",
                    "android12-release before the fix: process_data_sock loops to " +
                        "ts[h].poll_count over the pfds prepared before poll",
                ),
            ),
            evidence = listOf(
                "benchmarks/runs (2026-10-26..28, LE CoC): every hop-integrity failure had a pre-13 " +
                    "forwarder as the transmitter: M31 (API 31) relay -> ASUS phyprio-ab-20261028/" +
                    "trace-pp11-a15s-m31-asus-ble-ctl (tag failure, header intact), M31 relay -> " +
                    "A15s relay-showcase-20261026/trace-y1-asus-s22-m31-a15s-video-ble and " +
                    "trace-m1-asus-s24-m31-a15s-video-ble-CPdef, A15s (API 29) relay -> " +
                    "S24/ASUS/M31 trace-h1, 55-t03, 45-x03, 53-t07, trace-s6a, trace-k2, 69-n12 " +
                    "(tag failures, skipped sequences, damaged headers)",
                "no hop-integrity failure on a direct (non-forwarding) CoC link in the same runs; " +
                    "the ASUS (API 30) relayed 17 CoC calls without one; no HCI snoop yet, so stack " +
                    "loss is the leading candidate, not proven",
            ),
            confidence = PolicyConfidence.LOW,
            confidenceNote = "Matches the upstream bug's conditions (two busy sockets, congestion) " +
                "and the failure signature; needs the A/B (M31 and A15s as CoC helpers, both " +
                "directions, HCI snoop on helper and receiver).",
            supersededBy = null,
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.EXPERIMENTAL,
        ),

        proposal(
            id = "android-14-gatt-mtu-517",
            title = "Android 14+: first GATT MTU request fixes 517",
            matcher = DeviceMatcher(sdkMin = 34),
            behaviour = "Mark the test_gatt_request_mtu experiment as not applicable when either " +
                "phone runs API 34+ (the stack requests 517 for the first client and ignores " +
                "later requests) and log the negotiated MTU instead. A 517-byte MTU does not " +
                "raise the attribute-value limit: a write-with-response or long read carries at " +
                "most 512 bytes of value (MTU-3 = 514 is only the notification / " +
                "write-without-response payload), and Android 13+ enforces that, so an oversized " +
                "write-with-response or long read fails (reports: a read over 512 bytes fails with " +
                "status -100 and a disconnect; a 543-byte write-with-response crashed the native " +
                "stack on Android 13).",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.PLATFORM_DOC,
                    "https://developer.android.com/about/versions/14/behavior-changes-all",
                    "'MTU is set to 517 for the first GATT client requesting an MTU' and later " +
                        "requests on that ACL are disregarded",
                ),
                PolicySource(
                    PolicySourceKind.BLUETOOTH_SPEC,
                    "Bluetooth Core Specification 5.2, Vol 3 Part F, 3.2.9 'Long attribute values'",
                    "the maximum length of an attribute value is 512 octets; 517 = 512 value + 3 " +
                        "ATT header + 2 offset bytes of a long operation, so it is not a payload size",
                ),
            ),
            evidence = listOf("none: no MTU-experiment run on API 34+ yet"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.HIGH,
            confidenceNote = "high for the 517 negotiation (Android 14 behaviour-change page) and " +
                "for the 512-byte limit (spec); the Android 13+ enforcement rests on library " +
                "maintainer reports (Android-BLE-Library, Nordic; FlutterBluePlus #984, " +
                "RxAndroidBle) and is not yet reproduced on an owned phone",
            supersededBy = "gatt-mtu-fixed-517",
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "ble-scan-start-quota",
            title = "BLE scan-start quota (5 per 30 s)",
            matcher = DeviceMatcher(),
            behaviour = "Count scan starts per 30 s and keep mode switches and discovery restarts " +
                "under 5 per window. The stack's refusal is silent (no " +
                "onScanFailed(SCAN_FAILED_SCANNING_TOO_FREQUENTLY) is delivered on any release, " +
                "aosp-bt-versions SCAN-01), so a callback back-off cannot work: the app's own " +
                "start budget is the protection and is implemented as le-scan-start-quota (this " +
                "proposal is kept for its sources).",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.AOSP_COMMIT,
                    "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/1fdc7c138db776b02bc751fd7a80c519ea3324d1",
                    "'Add protection against LE scanning abuse' (2016-04-13): AppScanStats " +
                        "NUM_SCAN_DURATIONS_KEPT 5, EXCESSIVE_SCANNING_PERIOD_MS 30 s",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/refs/heads/android14-release/android/app/src/com/android/bluetooth/btservice/AdapterService.java",
                    "DeviceConfig defaults scan_quota_count 5, scan_quota_window_millis 30000",
                ),
                PolicySource(
                    PolicySourceKind.API_REFERENCE,
                    "https://developer.android.com/reference/android/bluetooth/le/ScanCallback#SCAN_FAILED_SCANNING_TOO_FREQUENTLY",
                    "error 6 (constant published in API 33); the stack never delivers it for the quota breach (SCAN-01)",
                ),
            ),
            evidence = listOf("none: no code-6 scan failure recorded yet"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.HIGH,
            supersededBy = "le-scan-start-quota",
            area = PolicyArea.BLUETOOTH_TRANSPORT,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "background-restriction-visible",
            title = "Report OEM/system background restriction",
            matcher = DeviceMatcher(sdkMin = 28),
            behaviour = "Log ActivityManager.isBackgroundRestricted() in the device_policy line " +
                "and tell the user before a call, stream or message exchange that the app may be " +
                "stopped in the background.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.CDD,
                    "https://source.android.com/docs/compatibility/14/android-14-cdd",
                    "3.5.1 Application Restriction: OEM restrictions beyond the Restricted bucket " +
                        "MUST be user-visible and reversible and isBackgroundRestricted() MUST " +
                        "return true [C-1-1..C-1-7]",
                ),
                PolicySource(
                    PolicySourceKind.PLATFORM_DOC,
                    "https://source.android.com/docs/core/power/app_mgmt",
                    "OEMs may keep custom restriction methods; a restricted app can be " +
                        "un-restricted by the user",
                ),
            ),
            evidence = listOf("none: not yet logged"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.MEDIUM,
            supersededBy = "bg-background-restricted",
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "one-ui-never-sleeping-apps",
            title = "One UI: offer 'Never sleeping apps' (implemented as bg-oem-samsung guidance)",
            matcher = DeviceMatcher(skins = setOf(OemSkin.ONE_UI)),
            behaviour = "Implemented by the plain-text entry bg-oem-samsung: when the user turns " +
                "on background availability (store-and-forward carrying, incoming calls), point to " +
                "Samsung's Never sleeping apps list (com.samsung.android.lool, " +
                "ACTION_OPEN_CHECKABLE_LISTACTIVITY, activity_type 2). One UI gives no guarantee " +
                "that a foreground service keeps running (the Samsung page documents typed " +
                "foreground services as an Android 14 rule only, and community reports of kills " +
                "on One UI 6 exist), so the advice is guidance, never a promise.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://developer.samsung.com/mobile/app-management.html",
                    "Sleeping apps (unused ~3 days) and Deep sleeping apps are restricted; " +
                        "exemptions under Background usage limits; deep link documented; typed " +
                        "foreground services are an Android 14 rule, not a One UI keep-alive guarantee",
                ),
            ),
            evidence = listOf("none: Samsung phones have not run background-availability tests"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.MEDIUM,
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "hyperos-autostart-and-no-restrictions",
            title = "MIUI/HyperOS: autostart and 'No restrictions' (implemented as bg-oem-xiaomi guidance)",
            matcher = DeviceMatcher(skins = setOf(OemSkin.MIUI_HYPEROS)),
            behaviour = "Implemented by the plain-text entry bg-oem-xiaomi (kept here for its " +
                "sources): explain that autostart is off by default and offer the battery " +
                "'No restrictions' setting when the user turns on background availability.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1624",
                    "apps cannot autostart by default; the user allows it per app",
                ),
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1628",
                    "Powerkeeper restrictions, Settings > Battery > App smart power saving, " +
                        "'No restrictions' lifts them, isBackgroundRestricted() returns true",
                ),
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1625",
                    "starting a page from the background is denied by default; VoIP incoming-call " +
                        "allow-list on request",
                ),
            ),
            evidence = listOf("none: the Xiaomi phone has not run background-availability tests"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.MEDIUM,
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "asus-auto-start-manager",
            title = "ASUS: Auto-start Manager (implemented as bg-oem-asus guidance)",
            matcher = DeviceMatcher(skins = setOf(OemSkin.ASUS)),
            behaviour = "Implemented by the plain-text entry bg-oem-asus (kept here for its " +
                "sources): point users who enable background availability to Settings > Battery > " +
                "Auto-start Manager and to the battery-draining-app auto-stop option.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://www.asus.com/support/faq/1054036/",
                    "Auto-start Manager allows or denies auto-start per app",
                ),
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://rog.asus.com/support/faq/1041329/",
                    "'Detect battery-draining apps' can stop apps in the background",
                ),
            ),
            evidence = listOf("none"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.LOW,
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        ),

        proposal(
            id = "omx-encoder-qp-bounds-ignored",
            title = "OMX encoders ignore QP bounds",
            matcher = DeviceMatcher(),
            behaviour = "Gate the DEBUG QP-bound experiment (test_hw_qp_min/max) on " +
                "FEATURE_QpBounds and log the standard video-qp-* keys as unsupported for OMX " +
                "components instead of configuring keys that never reach them. This covers the " +
                "standard keys only: OMX.Exynos encoders do honour the vendor keys " +
                "vendor.sec-ext-enc-qp-range.{I,P,B}-{min,max}QP (Samsung slsi OpenMAX source " +
                "maps them to Set_QpRange and OMX_IndexConfigVideoQPRange) and OMX.qcom encoders " +
                "expose qti-ext-enc-qp-range, so a vendor-key QP arm is a separate default-off " +
                "experiment, enabled per component only after the key appears in " +
                "MediaCodec.getSupportedVendorParameters() (API 31+) or the input/output format dump.",
            sources = listOf(
                CCODEC_QP,
                QP_REWORK,
                QP_FEATURE,
                PolicySource(
                    PolicySourceKind.VENDOR_DOC,
                    "https://github.com/LineageOS/android_hardware_samsung_slsi-linaro_openmax/blob/15ab30812af9fe39fff2ae3cd867d7e954c73881/openmax/component/video/enc/vp9/Exynos_OMX_Vp9enc.c",
                    "Samsung slsi OpenMAX VP9 encoder (LineageOS mirror, not retail firmware): AddVendorExt registers " +
                        "sec-ext-enc-qp-range; the component applies it through Set_QpRange / " +
                        "OMX_IndexConfigVideoQPRange",
                ),
                PolicySource(
                    PolicySourceKind.AOSP_SOURCE,
                    "https://android.googlesource.com/platform/hardware/qcom/sdm845/media/+/refs/heads/main/mm-video-v4l2/vidc/venc/src/omx_video_extensions.hpp",
                    "Qualcomm OMX video encoder vendor extensions include qti-ext-enc-qp-range",
                ),
                PolicySource(
                    PolicySourceKind.API_REFERENCE,
                    "https://developer.android.com/reference/android/media/MediaCodec#getSupportedVendorParameters()",
                    "API 31: lists the vendor parameter names a codec accepts (runtime detection, " +
                        "no model matcher)",
                ),
            ),
            evidence = listOf("benchmarks/runs/lane-b-burst-r1-529f36cc"),
            status = PolicySourceStatus.OFFICIAL,
            confidence = PolicyConfidence.HIGH,
            confidenceNote = "high that the standard keys never reach an OMX component (AOSP " +
                "source plus the local run); the Exynos vendor-key behaviour on retail firmware " +
                "(M31 OMX.Exynos.VP9.Encoder) is read from vendor source only and its effect on " +
                "the M31 overshoot is unmeasured",
            component = CodecComponentMatcher(prefixes = setOf("OMX.")),
            area = PolicyArea.CODEC,
            validation = PolicyValidation.LOCALLY_REPRODUCED,
        ),

        proposal(
            id = "omx-exynos-vp9-framerate-bitrate-adjuster",
            title = "OMX.Exynos VP9: WebRTC frame-rate bitrate adjuster",
            matcher = DeviceMatcher(),
            behaviour = "A/B WebRTC's FramerateBitrateAdjuster for OMX.Exynos VP9 (fixed 30 FPS " +
                "in the encoder format, bitrate scaled by actual FPS / 30) against the current " +
                "output-rate trim for the M31 overshoot and bursts.",
            sources = listOf(
                PolicySource(
                    PolicySourceKind.GOOGLE_OPEN_SOURCE,
                    "https://webrtc.googlesource.com/src/+/6f79786c977363aafe706c20c25b2037b28ab9ee/sdk/android/src/java/org/webrtc/HardwareVideoEncoderFactory.java#254",
                    "Exynos VP8 uses DynamicBitrateAdjuster; Exynos VP9/H264 (OMX.Exynos. prefix) " +
                        "use FramerateBitrateAdjuster",
                ),
            ),
            evidence = listOf(
                "DECISIONS row 73f517c5 -> b5ebe110 (OMX.Exynos.VP9 291-481 kbps for 300)",
                "benchmarks/runs/lane-b-burst-r1-529f36cc",
            ),
            status = PolicySourceStatus.PARTIAL,
            confidence = PolicyConfidence.LOW,
            component = CodecComponentMatcher(prefixes = setOf("OMX.Exynos.")),
            area = PolicyArea.CODEC,
            validation = PolicyValidation.EXPERIMENTAL,
        ),
    )

    // A proposal has no rules and is marked as not implemented.
    private fun proposal(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        behaviour: String,
        sources: List<PolicySource>,
        evidence: List<String>,
        confidence: PolicyConfidence,
        component: CodecComponentMatcher? = null,
        status: PolicySourceStatus = PolicySourceStatus.OFFICIAL,
        area: PolicyArea = PolicyArea.BLUETOOTH_TRANSPORT,
        validation: PolicyValidation = PolicyValidation.UPSTREAM_DOCUMENTED,
        confidenceNote: String = "",
        supersededBy: String? = null,
    ): DevicePolicyEntry = DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        rules = emptyList(),
        behaviour = behaviour,
        sources = sources,
        sourceStatus = status,
        evidence = evidence,
        confidence = confidence,
        reviewedOn = REVIEWED,
        implementation = "Proposal (not implemented)",
        component = component,
        isProposal = true,
        notes = confidenceNote,
        area = area,
        validation = validation,
        supersededBy = supersededBy,
    )

    /**
     * This file's words for the fields of [DevicePolicyEntry]: rules are the effects, reviewedOn the
     * review date, implementation the origin (where the rule is implemented), notes the confidence
     * note, testSwitches the legacy switches, isProposal marks a proposal, testArm the arm.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        rules: List<DevicePolicyEffect>,
        behaviour: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        evidence: List<String>,
        confidence: PolicyConfidence,
        reviewedOn: String,
        implementation: String,
        notes: String = "",
        testSwitches: List<String> = emptyList(),
        area: PolicyArea,
        validation: PolicyValidation,
        component: CodecComponentMatcher? = null,
        isProposal: Boolean = false,
        supersededBy: String? = null,
        testArm: PolicyArm? = null,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = rules,
        behaviour = behaviour,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = evidence,
        confidence = confidence,
        reviewed = reviewedOn,
        origin = implementation,
        component = component,
        proposed = isProposal,
        legacySwitches = testSwitches,
        confidenceNote = notes,
        area = area,
        validation = validation,
        supersededBy = supersededBy,
        arm = testArm,
    )
}
