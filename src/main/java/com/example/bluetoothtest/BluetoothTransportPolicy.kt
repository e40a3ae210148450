/*
 * Defines the Bluetooth transport policy catalogue as DevicePolicyEntry values and reads the
 * effects of whichever entries the resolved device policy reports as active. Each entry is built
 * through a private factory function with the same name. It maps this file's parameter names onto
 * the shared constructor: description becomes behaviour, baselineRegression the fallback,
 * reviewNotes the origin, and so on. It also defaults knownLimitation to empty and proposal to
 * false. Four of the nine entries declared here carry typed effects, and the other five are
 * proposals with empty effect lists that only record behaviour and sources. The accessors at the
 * end filter the resolved policy's active list, flatten its effects and pick effects by type, so a
 * caller only sees effects of entries the resolver has activated.
 */
package com.example.bluetoothtest

/**
 * Bluetooth transport policy entries: the scan-start budget, the forced
 * ATT MTU (diagnostic), the GATT write-busy retry and the LE-connect
 * retry statuses, plus research entries (Android 16 bond-loss dialog,
 * Samsung 5 s timeout, Qualcomm Android 15 CoC stall, Android 12 status 0,
 * dual-role same-interval starvation). [DeviceFamilyPolicy] resolves which
 * entries are active on the current device; the accessors below read the
 * effects of the active entries.
 */
object BluetoothTransportPolicy {
    /**
     * Shared review value, passed as reviewedAt to every entry here except the dual-role relay
     * entry, which gives its own literal. The factory function stores it in the entry's reviewed
     * field.
     */
    private const val REVIEWED = "2026-10-10"
    /**
     * Common prefix for the AOSP source links of the scan-quota, MTU, write-busy and connect-retry
     * entries. The literal is split across lines but is still a compile-time constant, and each of
     * those entries joins it to a file path and line anchor in a "$A14_BT/..." template.
     */
    private const val A14_BT =
        "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
            "/+/refs/heads/android14-release"
    /**
     * Prefix used only by the scan-quota entry, for its source on the older release's
     * scan-statistics constants. The entry cites those constants alongside the newer quota
     * defaults.
     */
    private const val A10_BT =
        "https://android.googlesource.com/platform/packages/apps/Bluetooth" +
            "/+/refs/heads/android10-release"
    /**
     * Prefix used only by the connect-retry entry's vendor source, where a template joins it to a
     * file path and a line-range anchor.
     */
    private const val NORDIC =
        "https://github.com/NordicSemiconductor/Android-BLE-Library/blob/" +
            "4a86e6c6b2631a29d7de6c5789b11326733f1503"

    /**
     * Raw status 133 (GATT_ERROR).
     */
    const val GATT_ERROR_133: Int = 133

    /**
     * Scan-start budget entry. Its only effect, LeScanStartBudget(maxStarts = 5, windowMs =
     * 30000), is what scanBudget returns when the resolver activates this entry. Unlike the SDK-,
     * maker- or hardware-bounded entries below, its matcher is built with no arguments. The window
     * is in milliseconds, so 30000 is the 30 s in the title. Per the entry's description, the
     * budget rolls: with starts at 0, 5, 10, 15 and 20 s, a sixth request at 25 s waits until the
     * 0 s slot leaves the window at 30 s. It is not sent early, because the baseline text says the
     * stack drops such a start without a callback.
     */
    private val LE_SCAN_QUOTA = DevicePolicyEntry(
        id = "le-scan-start-quota",
        title = "LE scan start quota (5 starts per 30 s)",
        matcher = DeviceMatcher(),
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/gatt/GattService.java#3135",
                "startScan: isScanningTooFrequently() -> the scan is not started, " +
                    "silently: no onScanFailed(6) is delivered on any release " +
                    "(aosp-bt-versions SCAN-01)",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/gatt/AppScanStats.java#507",
                "isScanningTooFrequently: the last getScanQuotaCount() starts " +
                    "all inside getScanQuotaWindowMillis()",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/btservice/AdapterService.java#6777",
                "DEFAULT_SCAN_QUOTA_COUNT = 5, DEFAULT_SCAN_QUOTA_WINDOW_MILLIS = 30 s " +
                    "(DeviceConfig may change them)",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A10_BT/src/com/android/bluetooth/gatt/AppScanStats.java#82",
                "Android 10: NUM_SCAN_DURATIONS_KEPT = 5, EXCESSIVE_SCANNING_PERIOD_MS = 30 s",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "benchmarks/runs/lane-a-matrix-529f36cc/0001-4b5ecaf7784b/physical/" +
                "a15s-bluetooth-6297.log:147 (\"App 'com.example.bluetoothtest' is " +
                "scanning too frequently\" while an incoming-stream failure loop " +
                "restarted discovery every ~1.5 s; 7 such lines in lane-a-matrix-" +
                "529f36cc on the A15s and the S24; the refusal is a stack log " +
                "line, not a scan callback)",
        ),
        evidenceConfidence = PolicyConfidence.HIGH,
        reviewedAt = REVIEWED,
        reviewNotes = "Audit 2026-10-10: BleL2capDiscovery restarted scans " +
            "without counting starts.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
        knownLimitation = "The refusal is reproduced on Android 10 and " +
            "14 phones; that the budget removes it is not phone-tested.",
        baselineRegression = "Scans start immediately; a 6th start inside " +
            "30 s is dropped by the stack without any callback (no " +
            "onScanFailed(6) on any release), so discovery goes quiet and " +
            "only the app's own start budget protects it.",
        effects = listOf(
            LeScanStartBudget(
                maxStarts = 5,
                windowMs = 30000L,
            ),
        ),
        description =
            "Every BLE scan start (including the low-latency -> balanced " +
            "switch) takes a slot from a budget of 5 per rolling 30 s. " +
            "A start that would be the 6th waits until the oldest slot " +
            "expires instead of being refused, and the wait is shown to " +
            "the user and in the background status. A balanced switch " +
            "without a free slot keeps the low-latency scan (no queued " +
            "restart), so slots stay free for new discovery such as calls. " +
            "The stack counts per app UID in the Bluetooth process, so the " +
            "count survives our process restarts: starts are persisted " +
            "(elapsedRealtime) and seed the gate at process start, keyed by " +
            "Settings.Global.BOOT_COUNT so a reboot never seeds stale starts.",
    )

    // ---- Requested vs effective MTU (GATT) -----------------------------

    private val GATT_MTU_FIXED_517 = DevicePolicyEntry(
        id = "gatt-mtu-fixed-517",
        title = "Android 14+ requests ATT MTU 517 on the first exchange",
        matcher = DeviceMatcher(sdkMin = 34),
        sources = listOf(
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/about/versions/14/behavior-changes-all" +
                    "#mtu-set-to-517",
                "Android 14 requests MTU 517 for the first requestMtu on an " +
                    "ACL and disregards later requests",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/system/stack/gatt/gatt_api.cc#722",
                "GATTC_ConfigureMTU sends GATT_MAX_MTU_SIZE whatever the app asked",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/system/bta/gatt/bta_gattc_act.cc#743",
                "bta_gattc_cfg_mtu: an exchange already done or in progress is " +
                    "reported back with the current MTU",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/system/stack/gatt/gatt_api.cc#820",
                "GATTC_UpdateUserAttMtuIfNeeded: LE Data Length 251 is set only " +
                    "after an ATT MTU exchange, from the first caller's requested " +
                    "value on Android 14+ (so a small first request caps the data " +
                    "length); a settle delay delays both",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: saved runs never set test_gatt_request_mtu below 517 on " +
                "an Android 14+ client",
        ),
        evidenceConfidence = PolicyConfidence.HIGH,
        reviewedAt = REVIEWED,
        reviewNotes = "Audit 2026-10-10: the requested-vs-effective MTU was " +
            "not recorded.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        baselineRegression = "The link line reports only the requested and " +
            "effective MTU.",
        effects = listOf(GattMtuStackForced(517)),
        description =
            "Diagnostics only: the LE link line reports the requested MTU, " +
            "the 517 the stack actually sends and the effective MTU; an " +
            "experimental `test_gatt_request_mtu` below 517 is flagged as " +
            "ignored by the stack.",
    )

    // ---- GATT write-busy retry cap --------------------------------------

    private val GATT_WRITE_BUSY_RETRY = DevicePolicyEntry(
        id = "gatt-write-busy-retry",
        title = "Retry a GATT write the stack reports busy",
        matcher = DeviceMatcher(sdkMin = 33),
        sources = listOf(
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothStatusCodes" +
                    "#ERROR_GATT_WRITE_REQUEST_BUSY",
                "API 33+: writeCharacteristic returns ERROR_GATT_WRITE_REQUEST_BUSY " +
                    "when a write is already in flight",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/gatt/GattService.java#3896",
                "one write permit per remote address, shared by every client and app; " +
                    "released in onWriteCharacteristic",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: no 'write queue rejected' line in saved runs; " +
                "upstream-documented, not locally tested",
        ),
        evidenceConfidence = PolicyConfidence.MEDIUM,
        reviewedAt = REVIEWED,
        reviewNotes = "Audit 2026-10-10: a busy return failed the whole GATT link at once.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        knownLimitation = "Mechanism is AOSP source; it only matters when another " +
            "client or app writes to the same peer. A 25 ms step (backlog G-03; " +
            "BluetoothGatt.java already retries 5 x 10 ms) is the Experimental " +
            "test_gatt_busy_wedge=recover arm; the shipped step stays 2 ms.",
        baselineRegression = "A rejected write closes the GATT link " +
            "(\"GATT video write queue rejected a packet\").",
        effects = listOf(
            GattWriteBusyRetry(retryWindowMs = 500L, retryIntervalMs = 2L),
        ),
        description =
            "When writeCharacteristic returns ERROR_GATT_WRITE_REQUEST_BUSY " +
            "(201) the same write is retried every 2 ms for at most 500 ms " +
            "before the link fails as before. Nothing is dropped or " +
            "reordered. The Experimental arm test_gatt_busy_wedge=recover " +
            "(default legacy, root review) retries every 25 ms (the framework " +
            "has already retried 5 x 10 ms inside the call) and, on " +
            "Android 13-14, ends the link at once on a busy answer while " +
            "MeshLive has nothing in flight on that client " +
            "(android13-14-gatt-client-wedged-after-busy).",
    )

    // ---- LE connect retry by status --------------------------------------

    private val LE_CONNECT_RETRY_STATUSES = DevicePolicyEntry(
        id = "le-connect-retry-link-statuses",
        title = "Retry LE connect failures beyond status 133",
        matcher = DeviceMatcher(),
        sources = listOf(
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "$NORDIC/ble/src/main/java/no/nordicsemi/android/ble/BleManagerHandler.java" +
                    "#L2264-L2267",
                "Nordic Android-BLE-Library retries any non-success connect status " +
                    "within 20 s of the request (close, wait, reconnect)",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/system/stack/include/gatt_api.h#270",
                "tGATT_DISCONN_REASON: GATT_CONN_TIMEOUT 0x08, GATT_CONN_LMP_TIMEOUT " +
                    "0x22, GATT_CONN_FAILED_ESTABLISHMENT 0x3E",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/system/bta/gatt/bta_gattc_act.cc#358",
                "bta_gattc_open_fail reports a failed open as GATT_ERROR (133)",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothGatt" +
                    "#GATT_CONNECTION_TIMEOUT",
                "API 35: GATT_CONNECTION_TIMEOUT (0x93) for a connection " +
                    "attempt that timed out",
            ),
            PolicySource(
                PolicySourceKind.BLUETOOTH_SPEC,
                "https://www.bluetooth.com/specifications/specs/core-specification-5-4/",
                "Core v5.4 Vol 1 Part F 2.62: 0x3E Connection Failed to be Established",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "benchmarks/runs/mesh4-041da09f/0005-ca14685ab021/physical/" +
                "m31-bluetooth-8990.log:6103-6117 (M31 -> ASUS: HCI 0x3E at " +
                "LE connection setup surfaces as 133; 16 attempts in 30 s " +
                "before success)",
            "benchmarks/runs (all saved app logs, 2026-10-10 scan): 66 of 85 " +
                "GATT and 80 of 98 CoC-control attempts after a 133 retry " +
                "succeeded; one 'BLE control connection failed (status 8)' " +
                "was not retried",
        ),
        evidenceConfidence = PolicyConfidence.MEDIUM,
        reviewedAt = REVIEWED,
        reviewNotes = "Audit 2026-10-10: only the literal status 133 was retryable.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        knownLimitation = "133 retries are measured; the added statuses " +
            "follow Nordic and AOSP but are not phone-tested here.",
        baselineRegression = "Only status 133 (and the MTU/read stall) is retried.",
        effects = listOf(
            // 0x08, 0x22, 0x3E, GATT_ERROR, GATT_CONNECTION_TIMEOUT
            LeConnectRetryStatuses(setOf(8, 34, 62, GATT_ERROR_133, 147)),
        ),
        description =
            "A GATT video or CoC control attempt that fails at connection " +
            "with a link-layer status (0x08 supervision timeout, 0x22 LL " +
            "response timeout, 0x3E failed to establish, 133 GATT_ERROR, " +
            "147 GATT_CONNECTION_TIMEOUT) uses the existing bounded retry; " +
            "the statuses other than 133 retry at most once, and no retry " +
            "starts unless a whole further attempt fits the caller's setup " +
            "budget (a private call's 15 s early-loss window, so its 2M -> " +
            "1M setup retry and bad-2M memory still happen). Peer or local " +
            "terminations " +
            "(0x13, 0x16) and admission refusals are never retried.",
    )

    // ---- Android 16 bond loss (research entry) --------------------------

    private val ANDROID16_BOND_LOSS_DIALOG = DevicePolicyEntry(
        id = "android16-bond-loss-dialog",
        title = "Android 16 keeps the bond and shows a re-pair dialog on bond loss",
        matcher = DeviceMatcher(sdkMin = 36),
        sources = listOf(
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/about/versions/16/behavior-changes-all",
                "'Improved bond loss handling': disconnect, keep the local bond, " +
                    "show a system re-pair dialog",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: no Android 16 phone in the required set"),
        evidenceConfidence = PolicyConfidence.MEDIUM,
        reviewedAt = REVIEWED,
        reviewNotes = "Research 2026-10-10 (Qaul/Berty/Knit/MeshChat patterns); " +
            "the Classic path needs an auth-failure hook first.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        baselineRegression = "The Classic connect fails with the stack's message.",
        proposal = true,
        effects = emptyList(),
        description =
            "Proposal: when a secure (bonded) Classic connect fails " +
            "authentication, explain that Android shows its own re-pair " +
            "dialog and offer Classic without pairing.",
    )

    // ---- Samsung direct-connect 5 s timeout (research entry) -----------

    private val SAMSUNG_DIRECT_CONNECT_TIMEOUT = DevicePolicyEntry(
        id = "samsung-gatt-direct-connect-5s",
        title = "Samsung direct GATT connect may give up after about 5 s " +
            "(no AOSP basis: classify by duration)",
        matcher = DeviceMatcher(manufacturers = setOf("samsung")),
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/3615d8fa04",
                "Add GATT_CONNECTION_TIMEOUT and change connection timeout flow " +
                    "(2024-01-19): the stack's direct connect ends after 30 s",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://code.example/mesh-fork/BlueMesh/blob/4cfd94a9afc4" +
                    "/blessed/src/main/java/com/welie/blessed/BluetoothPeripheral.kt#L1518-L1519",
                "blessed library comment (third party, not Samsung): " +
                    "Samsung connectGatt(autoConnect=false) times out after ~5 s",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: saved Samsung 133s are 0x3E failures " +
            "0.4-1 s after the request, not 5 s timeouts"),
        evidenceConfidence = PolicyConfidence.LOW,
        reviewedAt = REVIEWED,
        reviewNotes = "Research 2026-10-10 (Qaul/Berty/Knit/MeshChat patterns).",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        knownLimitation = "The only 5 s source is a third-party library " +
            "comment; aosp-bt-versions CONN-04 finds no AOSP 5 s timer.",
        baselineRegression = "Every 133 is treated alike.",
        proposal = true,
        effects = emptyList(),
        description =
            "Proposal (diagnostic), reclassified 2026-10-14: AOSP has no " +
            "5 s direct-connect timer; its timers are 30 s " +
            "(L2CAP_BLE_LINK_CONNECT_TIMEOUT_MS and the GD create-" +
            "connection timeout, ending in 133, or 147 from Android 14 " +
            "QPR3). A failure at about 5 s on Samsung would be an " +
            "OEM stack change. Every failed GATT connect now logs its " +
            "duration class (gatt_connect_failure_class: fast 0x3E, " +
            "own deadline, stack 30 s, other) on every phone, so a " +
            "Samsung-only 5 s cluster shows up as data. Our 6/12 s " +
            "attempt deadlines and retries own the timeout.",
    )

    // ---- Qualcomm Android 15 LE CoC connect stall (research entry) -----

    private val ANDROID15_COC_STALL = DevicePolicyEntry(
        id = "android15-qcom-coc-connect-stall",
        title = "Android 15 Qualcomm LE CoC connect can stall 30 s " +
            "(superseded by coc-connect-bounded; the 30 s premise is wrong)",
        matcher = DeviceMatcher(sdkMin = 35, socFamilies = setOf(SocFamily.QUALCOMM)),
        sources = listOf(
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth" +
                    "/BluetoothSocket#connect()",
                "connect() blocks until connected or failed; close() from " +
                    "another thread aborts it",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://forum.fairphone.com/t/bluetooth-problems-since-android-15-update/",
                "Fairphone 4 (Qualcomm) on Android 15: LE CoC secure channel " +
                    "times out at 30 s; Google issue 371713238 not readable",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no Android 15 Qualcomm phone in the required set; " +
            "long CoC connects not measured yet"),
        evidenceConfidence = PolicyConfidence.LOW,
        reviewedAt = REVIEWED,
        reviewNotes = "Research 2026-10-10 plus audit finding (unbounded CoC connect).",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        baselineRegression = "The CoC connect waits for the stack's own timeout.",
        proposal = true,
        effects = emptyList(),
        description =
            "Superseded by coc-connect-bounded (implemented: the LE CoC " +
            "connect is bounded at 12 s on every SDK and falls back to the " +
            "existing retry/auto-GATT path). The 30 s premise is wrong: " +
            "AOSP's own L2CAP channel-connect timer is 60 s " +
            "(L2CAP_CHNL_CONNECT_TIMEOUT_MS) and no 30 s CoC timer exists " +
            "(aosp-bt-versions COC-04); the bound is still sound.",
    )

    // ---- Android 12 GATT disconnect status 0 (research entry) ----------

    private val ANDROID12_DISCONNECT_STATUS_ZERO = DevicePolicyEntry(
        id = "android12-gatt-disconnect-status-zero",
        title = "Android 12 may report GATT disconnect status 0 for every cause",
        matcher = DeviceMatcher(sdkMin = 31, sdkMax = 31),
        sources = listOf(
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothGattCallback" +
                    "#onConnectionStateChange(android.bluetooth.BluetoothGatt,%20int,%20int)",
                "status is the operation status; Google issues 174678306/207323675/" +
                    "233239417 report 0 for all causes (not readable)",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: the M31 (Android 12) reports 133 and 8 in saved logs, " +
            "so it does not show this"),
        evidenceConfidence = PolicyConfidence.LOW,
        reviewedAt = REVIEWED,
        reviewNotes = "Research 2026-10-10 (Qaul/Berty/Knit/MeshChat patterns).",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        baselineRegression = "Setup failures are classified by status.",
        proposal = true,
        effects = emptyList(),
        description =
            "Proposal: on Android 12 classify a setup disconnect from our own " +
            "state (stage, elapsed time) instead of the callback status.",
    )

    // ---- Exynos 9611 dual-role relay child starvation ------------------

    private val EXYNOS9611_DUAL_ROLE_EQUAL_INTERVAL = DevicePolicyEntry(
        id = "exynos9611-dual-role-equal-interval-child-starvation",
        title = "Exynos 9611 relay: a central child link at the parent's " +
            "interval can get no events at all",
        matcher = DeviceMatcher(hardware = setOf("exynos9611")),
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/745ee92b87ed/system/stack/l2cap/l2c_ble_conn_params.cc",
                "the stack locks 7.5 ms connection parameters while GATT " +
                    "service discovery runs and applies the app's pending " +
                    "request when it ends; every central here shows " +
                    "45 -> 7.5 -> 15 ms (the HIGH range 11.25-15 ms resolves to " +
                    "15 ms on the Exynos, Qualcomm and S24 controllers seen)",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/745ee92b87ed/android/app/res/values/config.xml",
                "gatt_high_priority_min/max_interval 9/12 (11.25-15 ms), " +
                    "gatt_balanced 24/40 (30-50 ms), gatt_dck_priority " +
                    "24/24 (30 ms); the app cannot ask for another interval " +
                    "(hidden BluetoothGatt.requestLeConnectionUpdate throws " +
                    "NoSuchMethodException, relaylink-arms2r1)",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/" +
                    "BluetoothGatt#requestConnectionPriority(int)",
                "the public API offers BALANCED, HIGH, LOW_POWER and (API 34) " +
                    "DCK only",
            ),
            PolicySource(
                PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/d32b2d461",
                "Lower the BLE connection supervision timeout to 5s (2017): " +
                    "every requestConnectionPriority sends timeout = 500 " +
                    "(5 s) on Android 10+ (20 s on 8-9), so the '0x08 after " +
                    "5.0-5.1 s of silence' above is this timer expiring, not " +
                    "a stack fault (aosp-bt-versions CONN-01); the link-silence " +
                    "line now names it",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://nrfconnectdocs.nordicsemi.com/ncs/latest/nrfxlib/softdevice_controller/doc/scheduling.html",
                "Nordic's controller (a different vendor): peripheral link " +
                    "timing is dictated by the peer central and may collide " +
                    "with any running event; central link events are placed " +
                    "relative to other central links only; a lower-priority " +
                    "event is blocked and rescheduled, and a peripheral " +
                    "connection about to time out gets the highest priority. " +
                    "The Exynos 9611 controller shows no such rescue (0x08 " +
                    "after 5.0 s of silence)",
            ),
            PolicySource(
                PolicySourceKind.BLUETOOTH_SPEC,
                "https://www.bluetooth.com/specifications/specs/core-specification-5-4/",
                "Core Vol 6 Part B 4.5 (connection state: events, supervision " +
                    "timer) and 5.1.1 (connection update: transmit window): " +
                    "two connections' overlapping events are left to the " +
                    "controller; no Samsung or Exynos document describes its " +
                    "scheduler",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://devzone.nordicsemi.com/f/nordic-q-a/129232/peripheral-connection-terminated-with-0x08-connection-timeout-after-163-ms-although-the-initial-supervision-timeout-is-720-ms",
                "A Nordic answer cites Core v6.3 Vol 6 Part B 4.5.2: a " +
                    "connection that receives no packet from the peer in " +
                    "its first six connection events is lost (0x3E; 6 x " +
                    "45 ms = the 270 ms seen). Verified only through this " +
                    "secondary quote (the primary Core text was not " +
                    "fetched, 2026-10-12); a connect request the peer " +
                    "never received ends the same way",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "benchmarks/runs/relayfix-0725a213-diagM1 (0001: 2 deaths at " +
                "11.35/11.51 ms phase; 0002 CoC healthy at 10.28)",
            "benchmarks/runs/relayfix-0725a213-diagP1 (healthy 10.21 and 3.71), " +
                "diagP2 (0001: four 0x3E; 0003: 2 deaths at 11.38/11.63)",
            "benchmarks/runs/mesh4ab-52681dbf-loop14b-1 (0002/0011/0012 deaths " +
                "and starved stages at 11.98-13.73; 0001 healthy at 9.4)",
            "the ASUS (Qualcomm SM8150) as the dual-role relay: 29 child " +
                "attempts, 5 x 0x3E, no 0x08",
            "benchmarks/runs/demo-f22f533d-relay, -relay2, -relay3 and " +
                "demo-cf8752d1-q5 0007/0008/0011/0012/0018: the M31 relay's " +
                "A15s child, 11 of 23 attempts 0x3E (relay2: 4 of 4, " +
                "offer withdrawn after 3.5 s)",
        ),
        evidenceConfidence = PolicyConfidence.LOW,
        reviewedAt = "2026-10-11",
        reviewNotes = "Root-cause analysis 2026-10-11 of the M31 relay child " +
            "link (HCI snoops, M31 + ASUS); one Exynos phone.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
        baselineRegression = "Relay child links use HIGH like every other pair; " +
            "the generic guards recover (0.3 s for 0x3E, about 3 s for a stall).",
        proposal = true,
        effects = emptyList(),
        description =
            "Proposal (diagnostic): a relay on this controller (peripheral " +
            "to its parent, central to its child, both HIGH = 15 ms) loses " +
            "its child link in about half of the attempts: 22 of 55 never " +
            "established (HCI 0x3E), 9 went silent for 5.0-5.1 s after the " +
            "update to 15 ms (0x08; in the four diag cases the last " +
            "completed packet came 77-92 ms after the update), the rest " +
            "ran starved or healthy. Every M31 15 ms stage with the " +
            "child anchor 11.3-13.7 ms after the parent anchor was dead " +
            "or starved (8 of 8); every one at 3.7-10.3 ms was healthy " +
            "except two CoC stages without a data-length update " +
            "(6.1/6.6 ms, 17-29 kbps). The generic mitigations " +
            "(relay_child_stall_guard, relay_child_reanchor, " +
            "relay_establish_fallback) apply to every phone; a child " +
            "that is an A15s (MediaTek MT6765, Android 10) fails alike " +
            "(11 of 23 attempts, 2026-10-12): six of nine failed attempts " +
            "left the child with no connect request at all, three left " +
            "both ends connected with no first anchor, and direct " +
            "M31->A15s without a parent link lost about 2 of 28. The Experimental " +
            "test_relay_establish_budget retries these fast 0x3E " +
            "failures in place for 12 s. This entry only " +
            "records the family so a later A/B (test_relay_upstream_dck, " +
            "test_gatt_request_mtu) can promote a family-specific rule, " +
            "for example a 30 ms parent link or a smaller data length " +
            "for a relay child on this controller.",
    )

    /**
     * The catalogue the resolver chooses from: the nine entries above followed by
     * GattLinkPolicy.entries, joined with + into a new list. It must stay below the entry
     * declarations, because object properties are initialized in declaration order. Entries with
     * empty effect lists still sit here but add nothing to any accessor. The accessors take the
     * first effect of a type from the active list, so if that list keeps this order, an earlier
     * entry here wins over a later one with the same effect type.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        LE_SCAN_QUOTA,
        GATT_MTU_FIXED_517,
        GATT_WRITE_BUSY_RETRY,
        LE_CONNECT_RETRY_STATUSES,
        ANDROID16_BOND_LOSS_DIALOG,
        SAMSUNG_DIRECT_CONNECT_TIMEOUT,
        ANDROID15_COC_STALL,
        ANDROID12_DISCONNECT_STATUS_ZERO,
        EXYNOS9611_DUAL_ROLE_EQUAL_INTERVAL,
    ) + GattLinkPolicy.entries

    /**
     * Custom getter with no backing field, so every read calls DeviceFamilyPolicy.current() again.
     * Each accessor uses it only as a default argument, which is evaluated on every call, and a
     * caller may pass a resolved policy instead. All four accessors drop active entries whose
     * component is non-null and search only the rest. retryableConnectStatuses always contains
     * 133, even when nothing is active; with the connect-retry entry active it yields {133, 8, 34,
     * 62, 147}, and the set union absorbs the duplicate 133. The other three accessors return null
     * when no active entry carries their effect type, and mtuStackForced unwraps the mtu, giving
     * 517 when the MTU entry is active.
     */
    private val policy: ResolvedDevicePolicy get() = DeviceFamilyPolicy.current()

    /**
     * The active scan-start budget, or null when no matching entry sets
     * one.
     */
    fun scanBudget(resolved: ResolvedDevicePolicy = policy): LeScanStartBudget? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<LeScanStartBudget>()
            .firstOrNull()

    /**
     * The ATT MTU the diagnostics compare against (517 on Android 14+), or
     * null when no matching entry forces one.
     */
    fun mtuStackForced(resolved: ResolvedDevicePolicy = policy): Int? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattMtuStackForced>()
            .firstOrNull()?.mtu

    /**
     * The active GATT write-busy retry, or null when no matching entry
     * sets one.
     */
    fun writeBusyRetry(resolved: ResolvedDevicePolicy = policy): GattWriteBusyRetry? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattWriteBusyRetry>()
            .firstOrNull()

    /**
     * Status 133 plus every status an active entry marks as retryable.
     */
    fun retryableConnectStatuses(resolved: ResolvedDevicePolicy = policy): Set<Int> =
        setOf(GATT_ERROR_133) + resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<LeConnectRetryStatuses>()
            .flatMap { it.statuses }

    /**
     * This file's words for the fields of [DevicePolicyEntry]: evidenceConfidence is the confidence,
     * reviewedAt the review date, reviewNotes the origin, knownLimitation the confidence note,
     * baselineRegression the fallback, description the behaviour, proposal marks a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        evidence: List<String>,
        evidenceConfidence: PolicyConfidence,
        reviewedAt: String,
        reviewNotes: String,
        area: PolicyArea,
        validation: PolicyValidation,
        knownLimitation: String = "",
        baselineRegression: String,
        effects: List<DevicePolicyEffect>,
        description: String,
        proposal: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = effects,
        behaviour = description,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = evidence,
        confidence = evidenceConfidence,
        reviewed = reviewedAt,
        origin = reviewNotes,
        proposed = proposal,
        confidenceNote = knownLimitation,
        area = area,
        validation = validation,
        fallback = baselineRegression,
    )
}
