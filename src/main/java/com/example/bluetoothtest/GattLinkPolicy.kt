/*
 * Declares the app's Bluetooth GATT and LE link policies as data and answers which of their
 * effects apply on the running phone. Every entry is built by the private factory at the end. It
 * takes this object's field names and forwards them under the constructor's own names: symptom
 * becomes title, diagnostics behaviour, knownCounterexamples evidence, graphRule origin and
 * hasExperiment proposed. The entries list gathers the seventeen values. Each lookup narrows a
 * ResolvedDevicePolicy, by default DeviceFamilyPolicy.current(), to effects of a single type, so
 * an entry with empty effects never answers any of them.
 */
package com.example.bluetoothtest

/**
 * GATT link-policy registry: Android's hard limits and observed defects that shape
 * how this app creates, holds and recovers Bluetooth GATT links and the LE CoC
 * channels riding next to them.
 */
object GattLinkPolicy {
    /**
     * Stamp string shared by the first fourteen entries, for the same field the last three fill
     * with their own literal. Changing it changes all fourteen at once. As a const it is inlined,
     * so its position among the declarations does not matter.
     */
    private const val REVIEWED = "2026-10-14"
    /**
     * Root prefix for Bluetooth module source locations. The four release-branch prefixes below
     * are built from it by string templates, and several commit sources append a commit id to it
     * directly.
     */
    private const val BT = "https://android.googlesource.com/platform/packages/modules/Bluetooth/+"
    /**
     * Standalone prefix for an older source tree, not derived from BT. The registration-pool entry
     * and the call-relay helper entry build their source paths from it.
     */
    private const val A10_BT = "https://android.googlesource.com/platform/system/bt/+/refs/heads/android10-release"
    /**
     * Prefix for an app-side source tree, used only by the four sources of the untracked server
     * connection entry.
     */
    private const val A11_BT_APP = "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/android11-release"
    /**
     * Branch prefix derived from BT, used once, by the busy-wedge entry's source for the same flag
     * handling on the earlier branch.
     */
    private const val A13 = "$BT/refs/heads/android13-release"
    /**
     * Most-used branch prefix: the link budget, pool, close-before-registration, busy-wedge and
     * audio entries cite paths under it.
     */
    private const val A14 = "$BT/refs/heads/android14-release"
    /**
     * Used only by the link budget entry, for the function that reads the concurrent-connection
     * property with its floor of 8 and ceiling of 16.
     */
    private const val A15 = "$BT/refs/heads/android15-release"
    /**
     * Used only by the native client wedge entry, for the two files that show how status 128 is
     * produced.
     */
    private const val A16 = "$BT/refs/heads/android16-release"
    /**
     * Repository prefix of a third-party BLE library. Four vendor-document sources append an issue
     * path to it: the stale callback, silence detector, discovery hang and main-looper entries.
     * Two of them point at the same issue.
     */
    private const val NORDIC_BLE = "https://github.com/NordicSemiconductor/Android-BLE-Library"

    /**
     * Phone-wide link budget, with a matcher that takes no arguments; the diagnostics text
     * describes it as logged on every phone. The effect carries the pre-Android 15 ceiling of 7
     * and reserves 1 slot for the upstream parent. With that ceiling, 7 − 1 leaves 6 slots for
     * children before other links are counted; if the stack reports 2 more links, 4 remain. From
     * Android 15 the ceiling comes from the system property clamped to 8..16, so a property of 20
     * still yields 16. Refusing a child as relay full is switch-guarded; only the budget line is
     * always on.
     */
    val LINK_SLOT_LIMIT = DevicePolicyEntry(
        id = "gatt-link-slot-limit",
        symptom = "Phone-wide LE link limit: 7 up to Android 14, a system property from Android 15",
        matcher = DeviceMatcher(),
        effects = listOf(GattLinkSlotLimit(legacyCeiling = 7, parentReserve = 1)),
        diagnostics = "Logging on every phone: the link budget line shows the stack's limit " +
            "(7 links up to Android 14; bluetooth.core.le.max_number_of_concurrent_connections " +
            "clamped to 8..16 from Android 15), the links the stack reports and MeshLive's own, " +
            "and how many child slots remain after one slot reserved for the upstream parent. A " +
            "fan-out or relay child past the budget can be refused as \"relay full\" before " +
            "the stack strands it; that refusal is Experimental (test_link_budget_admission, " +
            "default off) because watches and earbuds hold links the app cannot tell from its " +
            "own. The first unexplained drop of an existing link lowers the budget for the run. " +
            "The line also names the other hard ceilings by SDK: ACL links 13 (Android 8-12) / " +
            "16, L2CAP channels 32 / 64 (Android 14), 32 GATT clients, 7 BTA DM peers up to " +
            "Android 12, 128 LE PSMs, 30 RFCOMM ports.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/internal_include/bt_target.h#535",
                "GATT_MAX_PHY_CHANNEL 7 (android10 line 664, android12 588, android14 535)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A15/system/stack/gatt/gatt_utils.cc#109",
                "gatt_get_max_phy_channel(): the property, floor 8, ceiling 16"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/stack/gatt/gatt_main.cc#461",
                "outgoing (461-465) and incoming (541-545) connections fail when no transport block is free"),
            PolicySource(PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/system/libsysprop/+/80600fd6758989c8035b9c825281d6cfb67eaf2f",
                "adds bluetooth.core.le.max_number_of_concurrent_connections (2024-02-07, b/283344957)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/internal_include/bt_target.h#389",
                "MAX_L2CAP_LINKS 16 (13 on Android 8-12, bt_target.h:425-428), MAX_L2CAP_CHANNELS 64 on Android 14 (32 before)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/bta/dm/bta_dm_int.h#170",
                "BTA_DM_NUM_PEER_DEVICE 7: the eighth simultaneous ACL peer gets no DM record (Android 12 and earlier)"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: no saved run records a phone-wide link count; " +
            "the budget line added by this entry is the first record"),
        confidence = PolicyConfidence.HIGH,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-01: child caps were per-source constants and measured " +
            "LinkCapacity, never phone-wide link counts.",
        limitations = "The stack limit is in AOSP source. A controller may impose a lower " +
            "one (only phone tests show it), and getConnectedDevices(GATT) misses CoC-only " +
            "and native-profile links, so the count is a lower bound.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "Child caps stay the per-source constants and LinkCapacity; no phone-wide count is logged."
    )

    /**
     * Guards the phone-wide pools of 32 registrations and 22 clients, values that poolGuard hands
     * out. Two statuses are told apart: 257 means the registration pool ran out and 128 the client
     * pool. Order matters in recovery. The app first closes its own idle, unused clients and
     * retries once, and only then shows the failure, so a leak inside the app is cleared before
     * the user sees it. Six fresh-connect failures over two in-range peers stop new attempts
     * instead. Scanners share the pool on Android 10-12, which is why scanner objects are counted
     * per owner too.
     */
    val REGISTRATION_POOL_EXHAUSTION = DevicePolicyEntry(
        id = "gatt-registration-pool-exhaustion",
        symptom = "GATT registration pool (32) and client pool (22) are phone-wide",
        matcher = DeviceMatcher(),
        effects = listOf(GattPoolExhaustionGuard(registrationPool = 32, clientPool = 22)),
        diagnostics = "MeshLive counts the BluetoothGatt, BluetoothGattServer and scanner objects " +
            "it holds per owner, and classifies a connect that fails with status 257 as \"" +
            "registration pool exhausted\" and 128 as \"client pool exhausted\". " +
            "Such a failure is not retried in a tight loop: one retry follows only after idle, " +
            "unused clients of this app were closed; then the failure is shown. Six fresh-connect " +
            "failures across two peers that were in range stop new attempts and show " +
            "restart-Bluetooth guidance.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A10_BT/btif/src/btif_ble_scanner.cc#208",
                "on Android 10-12 a scanner registers a GATT app: scanners share the pool"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A10_BT/bta/gatt/bta_gattc_int.h#71",
                "BTA_GATTC_CL_MAX 32; GATT_MAX_APPS 32 in bt_target.h:655, two used by the stack"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14/framework/java/android/bluetooth/BluetoothGatt.java#225",
                "a failed onClientRegistered is surfaced as GATT_FAILURE (257) in onConnectionStateChange"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/bta/gatt/bta_gattc_act.cc#277",
                "bta_gattc_process_api_open reports GATT_NO_RESOURCES (128) when no client block is free"),
            PolicySource(PolicySourceKind.AOSP_COMMIT,
                "$BT/b6e2ac00442fc4f6cc6e295feff53a741973af8d",
                "SDK 35+ raises the client pool to GATT_MAX_PHY_CHANNEL * BTA_GATTC_CL_MAX (b/325438660)"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: no saved run shows status 257 or 128; " +
            "the registry line makes a leak visible when it happens"),
        confidence = PolicyConfidence.HIGH,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-02: GATT objects were not counted; a leaked client kept its " +
            "slot until process death.",
        limitations = "Pools and statuses are AOSP source. How many slots other apps (GMS, " +
            "OEM wearables) take varies per phone and is unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "Status 257/128 fails the connect as any other status; no registry counts."
    )

    /**
     * The matcher's sdkMax of 34 matches the symptom's SDK 34 and lower. The 2_000 ms bound
     * reaches callers through closeAfterRegistration. Steps are split because a close before the
     * first callback leaves the stack's registration behind: disconnect at once, close later.
     * Example: an attempt deadline fires 300 ms after connectGatt with no callback yet. The client
     * is disconnected at 300 ms and closed on its first callback, or at about 2 300 ms if none
     * comes. A client that already delivered a callback closes at once. armFlag keeps the older
     * switch spelling.
     */
    val CLOSE_BEFORE_REGISTRATION = DevicePolicyEntry(
        id = "gatt-close-before-registration-leak",
        symptom = "Closing a BluetoothGatt before its registration finished leaks the client (SDK 34 and lower)",
        matcher = DeviceMatcher(sdkMax = 34),
        effects = listOf(GattCloseAfterRegistration(maxWaitMs = 2_000L)),
        diagnostics = "A GATT client that has not delivered any callback yet is disconnected at " +
            "once but closed only when its first callback arrives or after 2 s, whichever is " +
            "first, so the stack's registration completes before the close. Closing earlier (an " +
            "attempt deadline firing during registration) leaves the registration behind and " +
            "repeated early cancels drain the 32-slot pool. A client with a callback seen closes " +
            "as before.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/f036938ce871fb171ee8f7f57bc03c17baa75f74",
                "\"If BluetoothGatt#close is called before onClientRegistered, ensure " +
                    "unregisterClient is called once mClientIf is set\" (2023-09-14, b/295587623, android14-qpr2)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/framework/java/android/bluetooth/BluetoothGatt.java#225",
                "mClientIf is set by onClientRegistered; close() before it unregisters nothing"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: no saved run shows an early-close leak; " +
            "frequency depends on how fast MeshLive deadlines fire"),
        confidence = PolicyConfidence.HIGH,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-02: DeferredGattClientClose only waits for a disconnect on Android 10/11.",
        armFlag = listOf("test_gatt_close_deferral=false"),
        limitations = "Defect and fix are documented; builds carrying the fix " +
            "(android14-qpr2 and later) only pay a bounded wait that never fires after a callback.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "The client is closed immediately after disconnect() on Android 12+, " +
            "after the disconnect callback on Android 10/11."
    )

    /**
     * Busy-wedge handling up to SDK 34, guarded by the test_gatt_busy_wedge=recover arm. Its
     * lambda reads GattSwitches.busyWedgeRecovery each time it is invoked rather than once when
     * this object is built, and armFlag lists the legacy spelling. A busy answer while no write of
     * the app's own is in flight already cost the framework 5 × 10 ms = 50 ms of retries, so the
     * client counts as stuck and the link ends. The write is retried only when another local
     * client holds the same peer: every 25 ms for up to 500 ms, which is 20 tries instead of the
     * legacy spin's 250.
     */
    val CLIENT_WEDGED_AFTER_BUSY = DevicePolicyEntry(
        id = "android13-14-gatt-client-wedged-after-busy",
        symptom = "Android 14 and earlier: a BluetoothGatt that returned busy once can stay busy " +
            "for ever (Experimental arm: applied only with test_gatt_busy_wedge=recover)",
        matcher = DeviceMatcher(sdkMax = 34),
        effects = listOf(GattClientWedgeRecovery(waitForOtherHolderMs = 500L, stepMs = 25L)),
        diagnostics = "MeshLive tracks its own outstanding write on each GATT client. A busy " +
            "answer (201 on Android 13-14, a bare false before API 33) while it has none in " +
            "flight is not its own flag: the framework already retried 5 x 10 ms, so the client " +
            "object is stuck (mDeviceBusy never cleared, or the per-peer write permit leaked by a " +
            "client that disconnected mid-write). The 2 ms x 500 ms spin cannot succeed then. The " +
            "link is ended at once with a distinct failure, the client is closed, and the next " +
            "connect to that peer waits for the ACL to drop (up to 2 s) so a new client does not " +
            "inherit the stuck permit. When the registry shows another local client to the same " +
            "peer (a real second holder of the permit) the write is still retried for up to " +
            "500 ms, now every 25 ms. ROOT REVIEW: this ends a link on ONE busy answer on SDK " +
            "33-34 without phone evidence, so it is applied only with " +
            "test_gatt_busy_wedge=recover (DEBUG, Experimental); the shipped default is legacy, " +
            "the old 2 ms spin.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/cf66648aa272d1c5df713885985df48da52cdd8f",
                "BluetoothGatt: reset mDeviceBusy when the service refuses a write " +
                    "(2024-01-30, b/322580271; android14-qpr3)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14/framework/java/android/bluetooth/BluetoothGatt.java#1433",
                "writeCharacteristic: WRITE_CHARACTERISTIC_MAX_RETRIES 5 x 10 ms while BUSY; " +
                    "mDeviceBusy reset only on Timeout/RemoteException"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A13/framework/java/android/bluetooth/BluetoothGatt.java#1356",
                "android13-release writeCharacteristic: the same flag handling"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/67158cb9579e1e9957eb3007094a245fed7b985d",
                "gatt: release the write permit when the owning client disconnects " +
                    "(2022-08-17, android13-qpr1)"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/" +
                    "BluetoothStatusCodes#ERROR_GATT_WRITE_REQUEST_BUSY",
                "API 33: busy answer for a write while another is in flight"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/" +
                    "android12-release/src/com/android/bluetooth/gatt/GattService.java#2874",
                "Android 12 and earlier: the oneway write returns silently with no callback " +
                    "(no connection, failed permission check), so mDeviceBusy stays true for the " +
                    "object's life; fixed by flag gatt_fix_device_busy (04f2040e86, launched; " +
                    "in android14-qpr3, android15)"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: no 'write queue rejected' line in saved runs; " +
            "upstream-documented, not locally reproduced"),
        confidence = PolicyConfidence.HIGH,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-03 (WRONG): BluetoothTransportPolicy gatt-write-busy-retry " +
            "spun 2 ms for 500 ms on a stuck client.",
        armFlag = listOf("test_gatt_busy_wedge=legacy"),
        limitations = "Code read on both branches and, from aosp-bt-versions GATT-02, on " +
            "Android 12 and earlier. Whether a given Android 13/14 build carries the fix " +
            "depends on its base (R-01 will narrow the matcher by patch); on fixed builds the " +
            "guard never fires.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "The write is retried every 2 ms for up to 500 ms, then the link " +
            "fails (the registry's gatt-write-busy-retry, the shipped default).",
        experiment = PolicyArm("test_gatt_busy_wedge=recover", { GattSwitches.busyWedgeRecovery })
    )

    /**
     * A CONNECTED callback for a client the app already cancelled makes it disconnect and close
     * that client. This happens once, because the registry is checked first, and the callback is
     * otherwise dropped. The effect is a parameterless object, so staleConnectedCleanup only tests
     * for its presence. The normal path is untouched: when teardown already closed the client, the
     * check finds nothing to do. The evidence is library field reports only, hence PARTIAL sources
     * and MEDIUM confidence.
     */
    val STALE_CONNECTED_CALLBACK = DevicePolicyEntry(
        id = "gatt-stale-connected-callback",
        symptom = "A CONNECTED callback can arrive after the client was cancelled",
        matcher = DeviceMatcher(),
        effects = listOf(GattStaleConnectedCleanup),
        diagnostics = "When a CONNECTED callback arrives for a client MeshLive already " +
            "cancelled, the client is disconnected and closed (once; registry-checked) and the " +
            "callback is otherwise ignored, so a cancelled attempt cannot leave a live " +
            "BluetoothGatt and its registration behind. It fires only on that stale callback.",
        sources = listOf(
            PolicySource(PolicySourceKind.VENDOR_DOC, "$NORDIC_BLE/issues/43",
                "Android can deliver STATE_CONNECTED after the app disconnected (Pixel, " +
                    "Android 7.1.2); close() and ignore"),
            PolicySource(PolicySourceKind.VENDOR_DOC,
                "https://github.com/meshtastic/Meshtastic-Android/issues/3009",
                "Kable cancel race: the connect \"may never start, leaking BluetoothGatt\" " +
                    "(status 133); close on cancel"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: not observed in saved MeshLive runs; " +
            "library field reports only"),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-07: callbacks after cancel were ignored without checking that " +
            "the client was closed.",
        limitations = "Library-level evidence on other Android versions; MeshLive's own " +
            "teardown already closes the client, so the check usually finds nothing to do.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "A callback after cancel is ignored."
    )

    /**
     * The 2_000 ms window runs from the first ATT request on a connected link. For example, an MTU
     * request sent at 100 ms with no answer by 2 100 ms is logged as remote GATT full, while a
     * later stage overrunning its own limit is logged as a stage hang. Failed connects are
     * classified by duration: about 30 s is the stack timeout and under 1.5 s is HCI 0x3E. A
     * status 8 after 5.0 s of silence reads as the 5 s supervision timer. Statuses 129, 133 and 8
     * call for full teardown and a wait. Only logging is on by default.
     */
    val SILENT_LINK_DETECTOR = DevicePolicyEntry(
        id = "gatt-link-silence-detector",
        symptom = "Connected link whose peer never answers ATT: classify, log with the phone fingerprint",
        matcher = DeviceMatcher(),
        effects = listOf(GattLinkSilenceDetector(remoteFullAfterMs = 2_000L)),
        diagnostics = "One classifier watches the setup stages every GATT open already goes " +
            "through (MTU, discovery, subscription). A link that is connected and gets no ATT " +
            "answer to its first request within 2 s is logged as \"remote GATT full\" (an " +
            "incoming link kept without GATT resources); a later stage past its limit as a stage " +
            "hang. Each line carries SDK, security patch, manufacturer, SoC and skin so an " +
            "Android 15/16 stock regression separates from an OEM stack. Each line names the " +
            "supervision timeout the last priority request armed (5 s on Android 10+), so a " +
            "status 8 after 5.0 s of silence reads as that timer; a failed connect is classified " +
            "by its duration (about 30 s = stack timeout, under 1.5 s = HCI 0x3E). Statuses " +
            "129, 133 and 8 are marked as needing a full teardown and wait. Logging only: " +
            "failing the link at 2 s is Experimental (test_gatt_remote_full_failfast) and the " +
            "settle delay before the first operation is Experimental (test_gatt_settle_ms).",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/c77ceb7f3026a06ea09c89eeb62ce0a3c493e506",
                "an out-of-resources incoming connection kept connected with no ATT bearer; fixed " +
                    "in android14-qpr3 (2024-02-19)"),
            PolicySource(PolicySourceKind.VENDOR_DOC, "$NORDIC_BLE/issues/448",
                "Android 13: connect and MTU succeed, then discoverServices never completes " +
                    "(OnePlus 8T/10 Pro, Samsung S22)"),
            PolicySource(PolicySourceKind.VENDOR_DOC,
                "https://issues.example/115",
                "OxygenOS stack hangs at ATT MTU 23 after a GATT layout change (Service Changed " +
                    "not honoured)"),
            PolicySource(PolicySourceKind.VENDOR_DOC,
                "https://codeberg.org/Freeyourgadget/Gadgetbridge",
                "service/btle: STATE_CONNECTED is posted before encryption and Service Changed; " +
                    "settle 300 ms (1000 ms bonded on Android 15+); 0x81/0x85/0x08 force a full " +
                    "disconnect and wait (secondary: read through the research catalogue)"),
            PolicySource(PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/d32b2d461",
                "Lower the BLE connection supervision timeout to 5s (2017-03-21): " +
                    "requestConnectionPriority sends 5 s on Android 10+ (GattService " +
                    "connectionParameterUpdate timeout = 500; 20 s on Android 8-9), so a 5.0 s " +
                    "silence ends in HCI 0x08"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/3615d8fa04",
                "Add GATT_CONNECTION_TIMEOUT and change connection timeout flow " +
                    "(2024-01-19): a direct connect ends after 30 s with 133, or 147 from " +
                    "Android 14 QPR3"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: no saved MeshLive run shows a silent connected link; " +
            "the 2 s window is the backlog's starting value"),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-05: awaitGattSetup and the Q29 deadlines close silent strangers " +
            "but name no cause and keep no fingerprint.",
        limitations = "The mechanism is AOSP; the OEM hang reports are one-project symptoms " +
            "with LOW cause confidence; thresholds are unmeasured on the six phones.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "Silent links end at the 12 s attempt deadline or the 3 s MTU " +
            "watchdog, unclassified."
    )

    /**
     * Dial check up to SDK 35, carried by the parameterless GattDialCheck object. Before each GATT
     * dial it logs a second live client to the same remote and any link already open in the
     * opposite direction. It never refuses the dial, so keeping one client per remote and avoiding
     * crossed dials is left to callers. The busy-wedge handling counts that second local client as
     * a real holder of the per-peer write permit. That is what moves it from ending the link to
     * the 25 ms retry.
     */
    val ONE_CLIENT_PER_REMOTE = DevicePolicyEntry(
        id = "gatt-one-client-per-remote",
        symptom = "Several BluetoothGatt objects to one remote, or a pair connected in both " +
            "directions, hit stack bugs fixed in Android 15 QPR1+",
        matcher = DeviceMatcher(sdkMax = 35),
        effects = listOf(GattDialCheck),
        diagnostics = "Diagnostics before every GATT dial: the log names a second live client " +
            "to the same remote (discovery stalls when the client that read the database hash " +
            "closes; the accept-list entry removed by one client's cancel; ContextMap removal of " +
            "another client's record) and a link that already exists in the other direction " +
            "(server responses mis-multiplexed, ATT bearer blocked, ACL dropped after the 30 s " +
            "ATT timeout). The write-busy guard also treats a second local client as a " +
            "legitimate holder of the per-peer write permit. The dial is not refused: avoiding " +
            "the situation is the callers' rule (one client per remote, no simultaneous crossed " +
            "dials).",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/be38871d69",
                "Retry reading db hash if canceled: other clients stuck in DISCOVER when the " +
                    "reading client closes (2024-04-16; android15+)"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/38a128a7dc",
                "Remove device only upon the last cancellation of a pending direct connect " +
                    "(2024-06-25; android15-qpr1+)"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/7a49fd0b08",
                "ContextMap.removeConnection used the wrong app id: closing one client could " +
                    "remove another's record (2024-03-12; android15+)"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/4ffd870f18",
                "GattService: Fix server requests - GATT connected in both directions, " +
                    "mServerMap with two connIds for one address (2024-08-21; android15-qpr1+)"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: no saved run records a second client or a crossed " +
            "link to one remote; the dial-check line is the first record"),
        confidence = PolicyConfidence.HIGH,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-02 plus aosp-bt-versions GATT-07/GATT-09 (root note 2026-10-14).",
        limitations = "Commit messages are primary; how often MeshLive's probes, control and " +
            "media clients overlap on one address is unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "No dial check line."
    )

    /**
     * Diagnostics only. While a Bluetooth audio output exists, the link lines and the device
     * policy line carry btAudio as a2dp, sco or le_audio, and the app may suggest the phone
     * speaker or wired headphones. Nothing is reduced by default; a separate capacity key and a
     * load cut are each switch-guarded. The effect has no fields, so bluetoothAudioDiagnostics is
     * a plain presence test. The cost to LE links is airtime: while A2DP streams, the stack raises
     * that ACL's priority.
     */
    val BLUETOOTH_AUDIO_AIRTIME = DevicePolicyEntry(
        id = "bluetooth-audio-airtime-coexistence",
        symptom = "Bluetooth audio (A2DP, SCO, LE Audio) takes airtime from LE links",
        matcher = DeviceMatcher(),
        effects = listOf(BluetoothAudioCoexistenceDiagnostics),
        diagnostics = "Diagnostics on every phone: while a Bluetooth audio output exists the " +
            "link lines and the device policy line carry btAudio=<a2dp|sco|le_audio>, and the " +
            "app can show advice (use the phone speaker or wired headphones). Nothing is " +
            "reduced by default; keeping learned capacity apart " +
            "(test_bt_audio_capacity_key) and offering less load (test_bt_audio_load_cut) " +
            "are Experimental.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/bta/av/bta_av_act.cc#1101",
                "bta_av_stream_chg: L2CA_SetAclPriority(HIGH) when A2DP streams"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A14/system/stack/l2cap/l2c_utils.cc",
                "l2cu_set_acl_priority: vendor priority command on Broadcom, Synaptics and Unisoc controllers"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/reference/android/media/AudioDeviceInfo" +
                    "#TYPE_BLUETOOTH_A2DP",
                "output device types for A2DP, SCO and (API 31+) BLE headset"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: no saved run has Bluetooth audio active; " +
            "the 2.4 GHz Wi-Fi halving (WifiCoexistence) is the measured analogue"),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-10: WifiCoexistence exists for Wi-Fi only.",
        limitations = "The priority mechanism is AOSP source for three controller vendors; " +
            "the size of the loss on the MeshLive phones is unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "No Bluetooth audio field in the diagnostics."
    )

    /**
     * The matcher spans SDK 33 to 34, as the symptom reads. Effects is empty and hasExperiment is
     * true, so the entry is marked proposed and no lookup here returns anything for it; the hold
     * runs only behind test_gatt_server_hold. With the switch on,
     * BluetoothGattServer.connect(device, false) after a viewer or child is admitted marks the
     * link in use. The server's cancelConnection at teardown is what releases it, so the two calls
     * belong together. Without a hold, the stack can drop the ACL about 1 s after the last client
     * or dynamic channel leaves.
     */
    val SERVER_ONLY_LINK_IDLE_DROP = DevicePolicyEntry(
        id = "server-only-link-idle-drop",
        symptom = "Android 13 QPR2+ / 14: a link used only as GATT server can be dropped after " +
            "the central's EATT or CoC closes",
        matcher = DeviceMatcher(sdkMin = 33, sdkMax = 34),
        effects = emptyList(),
        diagnostics = "Experimental (test_gatt_server_hold=true, default off): after a viewer " +
            "or child is admitted, BluetoothGattServer.connect(device, false) marks the link in " +
            "use by this app; the server's cancelConnection at teardown releases it. The wait " +
            "for the ACL to drop before a redial is the active part (see " +
            "android13-14-gatt-client-wedged-after-busy and test_gatt_acl_wait).",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/545bc4e42721f35203ffa2f7d9b56aab4465445e",
                "exclude EATT channels from the dynamic-channel idle rule (2023-07-25, " +
                    "b/267635511; android14-qpr2)"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/72689620f643da89fad1af24ad1fe444229672f6",
                "Reduce behavior change with LE ACL timeout on T"),
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/c24851b3e4",
                "Fix infinite L2CAP timeout when ATT is used without GATT clients " +
                    "(2022-10-24, b/251954527): the ACL drops about 1 s after the last client " +
                    "or dynamic channel leaves (android13-qpr2+)"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/" +
                    "BluetoothGattServer#connect(android.bluetooth.BluetoothDevice,%20boolean)",
                "connect(device, false): direct connection / mark the link in use by the server"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: the M31 -> S24 snoop in le-coc-eatt-stranded-" +
            "channels shows Android 12 centrals try EATT; the hold's effect is unmeasured"),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-04 (b): relay upstream links are server-only on the relay.",
        hasExperiment = true,
        limitations = "The defect window is AOSP; that MeshLive links trigger it, and that " +
            "the hold prevents it, are not shown.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "The server keeps the link by its own traffic; no hold call."
    )

    /**
     * The sizes follow from the 251-octet LE data PDU. Subtracting the 4-octet L2CAP header and
     * the 3-octet ATT header leaves 244, and two PDUs give 502 − 7 = 495. With MTU held at 517,
     * MTU − 3 would be 514, so the default path caps the value at 512. The experiment picks 244 or
     * 495 instead and never exceeds 512. Empty effects and hasExperiment make it a proposal only,
     * with EXPERIMENTAL validation and LOW confidence. test_gatt_aligned_writes survives as the
     * older name for 495.
     */
    val ATT_PAYLOAD_LL_PACKING = DevicePolicyEntry(
        id = "att-payload-ll-packing",
        symptom = "ATT values of 244 or 495 bytes fill whole 251-octet LE data PDUs",
        matcher = DeviceMatcher(),
        effects = emptyList(),
        diagnostics = "Experimental (test_gatt_payload=244|495|default, default off): the GATT " +
            "value is one or two full LL PDUs (244 = 1, 495 = 2) and never above 512; MTU stays " +
            "517. test_gatt_aligned_writes is the older alias of 495.",
        sources = listOf(
            PolicySource(PolicySourceKind.BLUETOOTH_SPEC,
                "https://www.bluetooth.com/specifications/specs/core-specification-5-4/",
                "Core Vol 6 Part B 4.5.10: 251-octet data PDU with data length extension; a PDU " +
                    "never carries parts of two L2CAP PDUs"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: the aligned-write A/B has no retained result for " +
            "the 244 value"),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-09 (L G9/G10, C C-24).",
        hasExperiment = true,
        limitations = "Arithmetic of PDU packing is spec-based; the gain depends on the " +
            "controller and is unmeasured on the six phones.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        effectNotMeasured = "ATT value = MTU - 3 up to 512."
    )

    /**
     * Limited to SDK 31-32. The miscount hits L2CAP PDU lengths of 252-255 and 503-510 octets,
     * just past one or two 251-octet buffers. Example: a 500-byte value plus 3 ATT and 4 L2CAP
     * header octets makes a 507-octet PDU, inside the second band. A 244-byte value makes exactly
     * 251 and stays in one buffer, which is why this entry reuses test_gatt_payload=244. It has no
     * effect, so only that switch changes behaviour.
     */
    val ANDROID12_ACL_SEGMENT_MISCOUNT = DevicePolicyEntry(
        id = "android12-le-acl-segment-miscount",
        symptom = "Android 12: LE ACL segments are miscounted for L2CAP PDUs just over a buffer multiple",
        matcher = DeviceMatcher(sdkMin = 31, sdkMax = 32),
        effects = emptyList(),
        diagnostics = "Experimental (test_gatt_payload=244, default off): on SDK 31-32 an ATT " +
            "value of 244 bytes keeps every L2CAP PDU in one 251-octet buffer, away from the " +
            "lengths the miscount affects (252-255 and 503-510 octets).",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT, "$BT/ab2c1e84fc027872b2457bc3080555dd72b66524",
                "l2c_link: count LE segments from the data size, not the buffer size incl. the " +
                    "HCI header (b/201372527, android13)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/system/bt/+/refs/heads/android12-release/stack/l2cap/l2c_link.cc#1097",
                "android12-release l2c_link_send_to_lower_ble computes num_segs from the wrong size"),
        ),
        status = PolicySourceStatus.OFFICIAL,
        knownCounterexamples = listOf("none: the M31 (Android 12) hardware-VP9 GATT freezes " +
            "are a candidate, not attributed to this defect"),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-09: M31 candidate for GATT video freezes.",
        hasExperiment = true,
        limitations = "The miscount is in source; whether it causes visible loss on a given " +
            "OEM build is unproven.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "The default value size is used."
    )

    /**
     * Matches SDK 33 exactly and only the manufacturers in its set, which are written in lower
     * case. There is no effect and no behaviour change. The silence detector's stage-hang line is
     * the evidence, and the recovery it names stays a proposal: close, wait the settle delay,
     * reconnect without 2M PHY. Until then a hung discovery runs to the attempt deadline.
     * Confidence is LOW because a single library thread reports it.
     */
    val DISCOVERY_HANG_OEM_ANDROID13 = DevicePolicyEntry(
        id = "gatt-discovery-hang-oneplus-samsung-android13",
        symptom = "Android 13 OnePlus and Samsung S22: connect and MTU succeed, service discovery never completes",
        matcher = DeviceMatcher(
            sdkMin = 33, sdkMax = 33,
            manufacturers = setOf("oneplus", "samsung")
        ),
        effects = emptyList(),
        diagnostics = "Proposal (diagnostic): the link-silence detector's stage-hang line is " +
            "the evidence; a recovery that closes, waits for the settle delay and reconnects " +
            "without 2M PHY is the ladder the detector names. No behaviour change.",
        sources = listOf(
            PolicySource(PolicySourceKind.VENDOR_DOC, "$NORDIC_BLE/issues/448",
                "OnePlus 8T (KB2001), OnePlus 10 Pro (NE2211), Samsung S22/S22 Ultra on " +
                    "Android 13; Google issue 242755161 (not readable)"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: not seen on the S22 in saved MeshLive runs"),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-05 (O S2-06).",
        hasExperiment = true,
        limitations = "Symptom MEDIUM-HIGH on those phones, cause LOW; a single library thread.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        effectNotMeasured = "A hung discovery ends at the attempt deadline."
    )

    /**
     * With test_connect_gatt_main on, GattConnectCompat posts connectGatt to the main looper and
     * the calling worker waits for it for at most 5 s. A busy main thread therefore delays the
     * dial and can show as jank; the log names the arm that ran. With the switch off, connectGatt
     * stays on the calling worker. Effects is empty, so this entry changes nothing through the
     * lookups.
     */
    val CONNECT_GATT_ON_MAIN = DevicePolicyEntry(
        id = "gatt-connect-on-main-looper",
        symptom = "connectGatt on the main looper (Huawei, Samsung reports)",
        matcher = DeviceMatcher(),
        effects = emptyList(),
        diagnostics = "Experimental (test_connect_gatt_main=true, default off): " +
            "GattConnectCompat posts connectGatt to the main looper and the calling worker " +
            "waits for it (5 s bound); the log names the arm that ran.",
        sources = listOf(
            PolicySource(PolicySourceKind.VENDOR_DOC, "$NORDIC_BLE/issues/159",
                "Huawei P20 Lite (Android 9): onConnectionStateChange never fires unless " +
                    "connectGatt runs on the main thread"),
            PolicySource(PolicySourceKind.VENDOR_DOC, "https://codeberg.org/Freeyourgadget/Gadgetbridge",
                "BtLEQueue: \"main thread appears to fix Samsung\" (secondary, through the " +
                    "research catalogue)"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none: no MeshLive phone shows the symptom; the A/B " +
            "is for Samsung pair connect success and latency"),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-06: connectGatt ran on worker threads at three call sites.",
        hasExperiment = true,
        limitations = "Old Huawei report plus one library comment; the cost is main-thread " +
            "jank when the main thread is busy.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        effectNotMeasured = "connectGatt runs on the calling worker thread."
    )

    /**
     * With test_gatt_refresh on, the hidden refresh() is invoked by reflection before the first
     * discovery and logged with the SDK level. It fails closed when the platform blocks the hidden
     * API. The refresh already done when a service is missing stays as it is. The GATT layout is
     * kept append-only across versions, and peers are unbonded, so no case is known where the
     * forced refresh would be needed.
     */
    val GATT_CACHE_REFRESH = DevicePolicyEntry(
        id = "gatt-refresh-before-discovery",
        symptom = "Hidden BluetoothGatt.refresh() before service discovery",
        matcher = DeviceMatcher(),
        effects = emptyList(),
        diagnostics = "Experimental (test_gatt_refresh=true, default off): refresh() is called " +
            "by reflection before the first discovery and logged with the SDK; it fails closed " +
            "when the hidden API is blocked. The existing refresh when a service is missing is " +
            "unchanged. The MeshLive GATT layout stays append-only across versions.",
        sources = listOf(
            PolicySource(PolicySourceKind.VENDOR_DOC, "https://issues.example/115",
                "OxygenOS does not honour Service Changed: stale cache; refresh on/off " +
                    "did not rescue in that report"),
            PolicySource(PolicySourceKind.VENDOR_DOC,
                "https://github.com/meshtastic/Meshtastic-Android/issues/3009",
                "Kable KableGattCacheRefresh logs the SDK level when refresh() stops working"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("none"),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = REVIEWED,
        graphRule = "Backlog G-15.",
        hasExperiment = true,
        limitations = "MeshLive peers are unbonded and the layout changes only with app " +
            "updates; no case is known.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        effectNotMeasured = "The service cache is refreshed only when a service is missing."
    )

    /**
     * Matched by stack lineage LEGACY_29_30 rather than by SDK, with three effects that form two
     * stages. Stage one: after a client connects to the advertising listener, the server reads the
     * PHY. That answer takes 5-10 ms on a healthy stack, so none by 400 ms means the connection
     * record is lost, and the server cancels the connection and registers again. Stage two: once
     * the subscribe is accepted, the first data write must arrive within 1_200 ms, against a
     * healthy 70-140 ms. The third effect keeps the advertising set, and its address, running
     * across re-registration.
     */
    val SERVER_CONNECTION_UNTRACKED = DevicePolicyEntry(
        id = "android11-gatt-server-connection-untracked",
        symptom = "Android 10-11: a GATT server's connection can be missing from the stack's " +
            "server map (no answers to that client)",
        matcher = DeviceMatcher(
            stackLineages = setOf(BluetoothStackLineage.LEGACY_29_30)
        ),
        effects = listOf(
            GattServerConnectionWatch(timeoutMs = 400L),
            GattServerFirstWriteWatch(1_200L),
            GattServerReregisterKeepsAddress,
        ),
        diagnostics = "After a client connects to the advertising call listener, the server reads " +
            "the link's PHY; a healthy stack answers in 5-10 ms. When no PHY answer comes within " +
            "400 ms the stack has no record of this connection for the server, so every response " +
            "would go to connection 0 and the client's subscribe would hang to its timeout: the " +
            "server logs " +
            "gatt_server_connection_untracked, cancels the connection and registers itself again " +
            "(close, open, add the service, advertise). The client's retry then reaches a freshly " +
            "registered server. Only the advertising listener is watched (the dual-listening " +
            "second server also hears links it does not own). Newer stacks may never call back a " +
            "PHY read (AdaptivePhy's Android 13 backstop), so the watch is limited to the legacy " +
            "stack. Second stage: after the client's subscribe is accepted, its first data write " +
            "must reach the app within 1.2 s (healthy first writes arrive 70-140 ms later); " +
            "otherwise the server logs gatt_server_first_write_missing, ends that connection and " +
            "registers again. A connection that has delivered any data is never cut. A " +
            "re-registration replaces only the GATT server: the advertising set is a separate " +
            "stack object, so a running set keeps advertising with the same address and the " +
            "client's retry finds it at once; to keep it for stage 2 the set stays on after the " +
            "subscribe until the first data write (at most the 1.2 s watch) instead of stopping " +
            "at the subscribe. A rotating-ID epoch change always stops the set, so an address " +
            "never carries into a new epoch.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A11_BT_APP/src/com/android/bluetooth/gatt/GattService.java#2763",
                "onClientConnected: the connection is added to mServerMap only when " +
                    "getById(serverIf) finds the server"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A11_BT_APP/src/com/android/bluetooth/gatt/GattService.java#3027",
                "serverReadPhy: connIdByAddress(serverIf, address) null -> 'no connection to " +
                    "<address>', nothing is read"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A11_BT_APP/src/com/android/bluetooth/gatt/GattService.java#3105",
                "sendResponse: a missing connection is sent as connId 0 (the stack then rejects " +
                    "it: gatt_if out of range)"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A11_BT_APP/src/com/android/bluetooth/gatt/GattService.java#2830",
                "onServerWriteCharacteristic: a write that reached the stack is dropped silently " +
                    "when mHandleMap.getByHandle or mServerMap.getById finds no entry (stage 2: " +
                    "the first handshake write never reaches the app)"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf(
            "benchmarks/runs/edgecases-20261020 (asus-s22-fb0e, s22-asus-r3..r6, asus-s22-r3..r6) " +
                "and benchmarks/runs/longcall-035b5235-20261020 (lc-s22-asus-r3..r5), ASUS " +
                "(Android 11, legacy stack) called by the S22: 16 of 16 failed first connects " +
                "reached a server idle for more than 10 s: 'serverReadPhy() - no connection to " +
                "<addr>' 8 ms after onClientConnected, then 'address not found for given " +
                "connId' and a failed CCCD " +
                "sendResponse (gatt_if out of range = 0); the client's subscribe hung to its " +
                "12 s timeout. 16 of 16 retries on freshly registered servers worked. No failure " +
                "before about 02:17; the onset followed a rising count of other apps' GATT " +
                "registrations without callbacks (5 to 9).",
            "benchmarks/runs/edgecases-20261020/asus-a15s-m31-055022 step 2 (A15s calling the " +
                "ASUS back, server registered 16 s earlier): the PHY read was answered and the " +
                "subscribe acknowledged; the A15s's first 133-byte handshake write reached " +
                "the ASUS stack (gatt_data_process op_code=82) but never the app (bmh3 " +
                "responder EOFException after 4692 ms); the A15s's setup-stall guard " +
                "closed at 3.0 s, and the retry after rediscovery worked in 211 ms."
        ),
        confidence = PolicyConfidence.MEDIUM,
        lastReviewedAt = "2026-10-21",
        graphRule = "Offline analysis of the S22-ASUS edge-case and long-call runs, 2026-10-21.",
        limitations = "Symptom and recovery measured 16/16 on one Android 11 phone; why the " +
            "stack loses the record is not proven (the server map lookup is the documented " +
            "path). Other legacy-stack phones: not measured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
        effectNotMeasured = "The client's subscribe waits for its 12 s timeout and retries; the " +
            "retry reaches a fresh server only when the listener was rebuilt for another reason."
    )

    /**
     * Matched only by SoC family, detected from Build.SOC_MANUFACTURER on API 31+ and otherwise
     * from a Build.HARDWARE pattern. The CallRelayHelperCocOnly effect stops a phone whose call
     * endpoint is GATT from helping other calls. Its offer lacks the helper flag, its hello signs
     * no relay mark, and a SETUP or route search arriving over GATT is refused, so callers pick
     * another helper. Over LE CoC it still helps, and its own direct GATT calls are unchanged.
     * Local counts back it: zero of eight relayed calls held with such a phone as GATT middle,
     * seven of eight as CoC middle.
     */
    val MEDIATEK_GATT_RELAY_HELPER = DevicePolicyEntry(
        id = "mediatek-call-relay-gatt-helper-off",
        symptom = "MediaTek: call-relay helper duty over LE CoC only, never over GATT",
        matcher = DeviceMatcher(socFamilies = setOf(SocFamily.MEDIATEK)),
        effects = listOf(CallRelayHelperCocOnly),
        diagnostics = "A MediaTek phone (Build.SOC_MANUFACTURER MediaTek on API 31+, else " +
            "Build.HARDWARE mt<digits>) whose call endpoint is GATT does not help with other " +
            "people's calls: its call offer carries no helper flag, its link hello signs no " +
            "relay mark, and a SETUP or route search arriving over GATT is refused. Callers " +
            "then pick another helper for a GATT route. Over LE CoC it helps as before; its " +
            "own direct calls over GATT are unchanged. The Settings status line reads " +
            "\"Helping: paused (CoC only on this phone)\".",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A10_BT/btif/src/btif_gatt_server.cc",
                "Android 10: a notification's onNotificationSent is reported when the value " +
                    "is queued in the stack, not when the controller sent it, so the app cannot " +
                    "see what a vendor controller does with queued data"),
            PolicySource(PolicySourceKind.VENDOR_DOC,
                "https://github.com/zephyrproject-rtos/zephyr/security/advisories",
                "Analogue only, not a MediaTek document: a Zephyr Bluetooth host advisory on " +
                    "reassembly shared between connections, the class of defect that only a " +
                    "phone holding two links at once (a relay) exercises"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf("benchmarks/runs/relay-showcase-20261026/trace-u* " +
            "(A15s MT6765 Android 10 as GATT middle)",
            "benchmarks/runs/relay-showcase-20261026/trace-v* " +
            "(control and test_gatt_byte_window=3072 + kbps 120)",
            "benchmarks/runs/relay-showcase-20261026/trace-w* (test_gatt_payload=244)"),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = "2026-10-27",
        graphRule = "Q-MTK (2026-10-27): relayed calls through a MediaTek GATT middle broke " +
            "with record desyncs.",
        limitations = "Local phones only, no MediaTek document: the A15s as GATT middle held " +
            "0/8 in every arm (control, test_gatt_byte_window=3072 with kbps 120, " +
            "test_gatt_payload=244); the M31's HCI log showed contiguous chunks with single " +
            "bytes changed inside queued notifications. Never on single-link calls (228 " +
            "A15s direct GATT calls, 0 desyncs). Xiaomi Redmi 12 (also MediaTek) 3/10 " +
            "as GATT middle; non-MediaTek middles 0/72; the A15s as CoC middle held " +
            "7/8. The family-wide matcher rests on two MediaTek phones; no data from other " +
            "MediaTek phones.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
        effectNotMeasured = "The phone offers helper duty over GATT as on every other family " +
            "(and its GATT relays fail as measured)."
    )

    /**
     * Needs SDK 36 or later, the SoC family and one of two skins, all at once. A central GATT or
     * LE CoC connect counts once when it fails with status 128 within 500 ms of its dial while the
     * app holds no GATT client. Two such failures inside 60_000 ms show the Bluetooth off/on
     * guidance at once and log one line. Example: failures 40 ms after a dial at 0 s and 30 ms
     * after a dial at 20 s trigger it; a failure 700 ms after its dial does not count. A
     * successful central connect clears the count.
     */
    val MEDIATEK_COLOROS_NATIVE_CLIENT_WEDGE = DevicePolicyEntry(
        id = "mediatek-coloros-native-gatt-client-wedge",
        symptom = "MediaTek with ColorOS or Realme UI, Android 16+: a native GATT client wedge " +
            "needs a Bluetooth restart (on by default since 2026-11-10; DEBUG control arm " +
            "test_gatt_native_wedge_guard=false)",
        matcher = DeviceMatcher(
            sdkMin = 36,
            socFamilies = setOf(SocFamily.MEDIATEK),
            skins = setOf(OemSkin.COLOROS, OemSkin.REALME_UI)
        ),
        effects = listOf(GattNativeClientWedgeGuard(
            threshold = 2, windowMs = 60_000L, immediateMs = 500L)),
        diagnostics = "On a MediaTek phone with ColorOS or Realme UI on Android 16 or newer, " +
            "central GATT and LE CoC connects that fail with status 128 (GATT_NO_RESOURCES) within " +
            "500 ms of the dial, 2 in a row inside 60 s, while MeshLive holds no GATT client, are " +
            "read as a native client wedge: the reliability card shows the Bluetooth off/on " +
            "guidance at once (the generic path needs three back-off steps 1-4 s apart) and one " +
            "BENCHMARK gatt_native_client_wedge line is logged. A successful central connect " +
            "clears it. Nothing is toggled (apps cannot restart Bluetooth on Android 13+); the " +
            "peripheral role is untouched.",
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A16/system/bta/gatt/bta_gattc_act.cc",
                "bta_gattc_process_api_open logs \"No resources to open a new connection.\" and " +
                    "reports GATT_NO_RESOURCES (128) to the app when bta_gattc_find_alloc_clcb " +
                    "returns null"),
            PolicySource(PolicySourceKind.AOSP_SOURCE, "$A16/system/bta/gatt/bta_gattc_utils.cc",
                "bta_gattc_clcb_alloc fails when the client registration lookup (cl_rcb_map) or " +
                    "the server-cache allocation fails; bta_gattc_srcb_alloc is bounded by the " +
                    "controller's LE filter accept list size and recycles only an entry that is " +
                    "not connected, so a leaked entry blocks every new open"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://source.android.com/docs/core/ota/modular-system/bluetooth",
                "the Bluetooth stack is a Mainline module, updatable from Android 16: a fix can " +
                    "arrive without an SDK change"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter#disable()",
                "deprecated in API 33: an app targeting Android 13+ cannot turn Bluetooth off, so " +
                    "it can only ask the user"),
        ),
        status = PolicySourceStatus.PARTIAL,
        knownCounterexamples = listOf(
            "benchmarks/runs/p2b-20261106 cases 0005, 0006, 0010-0012 (Realme RMX5256, " +
                "Bluetooth process up about 5.3 h, about 150 central opens): " +
                "first wedge; status 128 12-61 ms after the dial, clients=0",
            "benchmarks/runs/p3g-20261106 cases 0001-0006, benchmarks/runs/rm03g-20261106 " +
                "cases 0005-0008, benchmarks/runs/rm03m2-20261106 cases 0009-0016: every Realme " +
                "central connect status 128; the generic guidance appeared in 4 of 23 app sessions",
            "benchmarks/runs/rm3xa-20261106, rm3xb-20261106, rm3y-20261106, p3g2-20261106, " +
                "p4a-20261106, p4b-20261106: after Bluetooth off/on no status 128",
            "benchmarks/runs/rm3s-20261106, rm3t1..4-20261106, rm3uoff1..15-20261106, " +
                "rm3voff1..3-20261106 (120 cases on a fresh stack): no status 128; the " +
                "trigger is unknown",
        ),
        confidence = PolicyConfidence.LOW,
        lastReviewedAt = "2026-11-06",
        graphRule = "Realme RMX5256 lane 2026-11-06 (ab-lanes s24-realme-REPORT Updates 6, " +
            "9-11): a stuck native stack refused every central connect and the generic " +
            "guidance rarely showed.",
        limitations = "One phone (Realme RMX5256, MT6835, Android 16, patch 2026-08-01); the " +
            "leak reproduced once after hours of use and never in 120 soak cases, so the " +
            "trigger is unknown. The AOSP code shows how status 128 arises; no " +
            "MediaTek or OPPO document names this defect. The family scope (every MediaTek " +
            "phone with ColorOS or Realme UI on Android 16+) is an assumption; Android 16 " +
            "phones of other makers are unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.LOCALLY_REPRODUCED,
        effectNotMeasured = "The generic pool back-off and guidance only: the card shows " +
            "after three back-off steps of client failures, which one failed call " +
            "never reaches.",
        experiment = PolicyArm("test_gatt_native_wedge_guard=true",
            { GattSwitches.nativeClientWedgeGuard })
    )

    /**
     * All seventeen entries in declaration order, each listed once; a new value must be added here
     * too or it stays outside this list. The list sits after the values it holds because object
     * properties initialise in text order. Placed above them, it would capture nulls.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        LINK_SLOT_LIMIT,
        REGISTRATION_POOL_EXHAUSTION,
        CLOSE_BEFORE_REGISTRATION,
        CLIENT_WEDGED_AFTER_BUSY,
        STALE_CONNECTED_CALLBACK,
        SILENT_LINK_DETECTOR,
        ONE_CLIENT_PER_REMOTE,
        BLUETOOTH_AUDIO_AIRTIME,
        SERVER_ONLY_LINK_IDLE_DROP,
        ATT_PAYLOAD_LL_PACKING,
        ANDROID12_ACL_SEGMENT_MISCOUNT,
        DISCOVERY_HANG_OEM_ANDROID13,
        CONNECT_GATT_ON_MAIN,
        GATT_CACHE_REFRESH,
        SERVER_CONNECTION_UNTRACKED,
        MEDIATEK_GATT_RELAY_HELPER,
        MEDIATEK_COLOROS_NATIVE_CLIENT_WEDGE,
    )

    /**
     * Default for every lookup's resolved argument, evaluated again on each call that omits it. A
     * caller asking several lookups can resolve once and pass the same value to each, so all
     * answers come from one resolution. Tests can pass their own ResolvedDevicePolicy the same
     * way.
     */
    private fun policy(): ResolvedDevicePolicy = DeviceFamilyPolicy.current()

    // Each lookup below reads the effects of the active entries that belong to no
    // component; value lookups return null and predicates false when none applies.
    fun relayAcknowledgedWrites(resolved: ResolvedDevicePolicy = policy()): Boolean =
        GattSwitches.relayAcknowledgedWrites &&
            resolved.active.filter { it.component == null }.flatMap { it.effects }
                .any { it is CallRelayAcknowledgedGattWrites }

    /**
     * Among these entries only the busy-wedge entry carries GattClientWedgeRecovery. A non-null
     * result gives a 500 ms retry window with a 25 ms step, 20 retries. Null leaves the legacy
     * handling that entry describes, the 2 ms spin for up to 500 ms. Because of firstOrNull, if
     * another active entry also carried this type, the earlier one in resolved.active would win.
     */
    fun wedgeRecovery(resolved: ResolvedDevicePolicy = policy()): GattClientWedgeRecovery? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattClientWedgeRecovery>()
            .firstOrNull()

    /**
     * Non-null only through the close-before-registration entry, which gives maxWaitMs 2_000. Null
     * means the client is closed right after disconnect() on Android 12+, or after the disconnect
     * callback on Android 10/11, as that entry's fallback text says.
     */
    fun closeAfterRegistration(resolved: ResolvedDevicePolicy = policy()): GattCloseAfterRegistration? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattCloseAfterRegistration>()
            .firstOrNull()

    /**
     * Presence test for the stale-callback cleanup, whose effect has no fields. False means a
     * CONNECTED callback after cancel is simply ignored, without checking that the client was
     * closed.
     */
    fun staleConnectedCleanup(resolved: ResolvedDevicePolicy = policy()): Boolean =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .any { it is GattStaleConnectedCleanup }

    /**
     * Returns the 2_000 ms remote-full window from the silence-detector entry. Callers classify
     * and log with it. Failing the link at that moment is switch-guarded separately, so a non-null
     * result alone ends no link.
     */
    fun silenceDetector(resolved: ResolvedDevicePolicy = policy()): GattLinkSilenceDetector? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattLinkSilenceDetector>()
            .firstOrNull()

    /**
     * Gives the pool sizes 32 and 22 from the registration-pool entry. With null, statuses 257 and
     * 128 fail a connect like any other status, and no per-owner counts are kept.
     */
    fun poolGuard(resolved: ResolvedDevicePolicy = policy()): GattPoolExhaustionGuard? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattPoolExhaustionGuard>()
            .firstOrNull()

    /**
     * True when the audio coexistence entry is active. The answer adds only the btAudio field and
     * the advice, since nothing is reduced by default.
     */
    fun bluetoothAudioDiagnostics(resolved: ResolvedDevicePolicy = policy()): Boolean =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .any { it is BluetoothAudioCoexistenceDiagnostics }

    /**
     * Source of the legacy ceiling 7 and the parent reserve 1. Null means child caps stay the
     * per-source constants and measured LinkCapacity, with no phone-wide count logged.
     */
    fun linkSlotLimit(resolved: ResolvedDevicePolicy = policy()): GattLinkSlotLimit? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattLinkSlotLimit>()
            .firstOrNull()

    /**
     * Non-null, with 400 ms, only where the legacy-lineage server entry matches. The watch covers
     * only the advertising listener, since the dual-listening second server also hears links it
     * does not own.
     */
    fun serverConnectionWatch(resolved: ResolvedDevicePolicy = policy()): GattServerConnectionWatch? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattServerConnectionWatch>()
            .firstOrNull()

    /**
     * The 1_200 ms first-write bound from the same entry. The advertising set stays on from the
     * subscribe until that write arrives or the bound expires, so a re-registration in stage two
     * still finds it running.
     */
    fun serverFirstWriteWatch(resolved: ResolvedDevicePolicy = policy()): GattServerFirstWriteWatch? =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<GattServerFirstWriteWatch>()
            .firstOrNull()

    /**
     * True with the same entry. It tells callers that re-registration replaces only the GATT
     * server and leaves the advertising set, and its address, running; a rotating-ID epoch change
     * still stops the set.
     */
    fun serverReregisterKeepsAddress(resolved: ResolvedDevicePolicy = policy()): Boolean =
        resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .any { it is GattServerReregisterKeepsAddress }

    /**
     * This file's words for the fields of [DevicePolicyEntry]: symptom is the title, diagnostics the
     * behaviour, status the source status, knownCounterexamples the evidence, lastReviewedAt the
     * review date, graphRule the origin, limitations the confidence note, effectNotMeasured the
     * fallback, armFlag the legacy switches, experiment the arm; hasExperiment marks an entry whose
     * behaviour runs only behind its experiment switch, so it stays a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        symptom: String,
        matcher: DeviceMatcher,
        effects: List<DevicePolicyEffect>,
        diagnostics: String,
        sources: List<PolicySource>,
        status: PolicySourceStatus,
        knownCounterexamples: List<String>,
        confidence: PolicyConfidence,
        lastReviewedAt: String,
        graphRule: String,
        limitations: String,
        area: PolicyArea,
        validation: PolicyValidation,
        effectNotMeasured: String,
        armFlag: List<String> = emptyList(),
        experiment: PolicyArm? = null,
        hasExperiment: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = symptom,
        matcher = matcher,
        effects = effects,
        behaviour = diagnostics,
        sources = sources,
        sourceStatus = status,
        evidence = knownCounterexamples,
        confidence = confidence,
        reviewed = lastReviewedAt,
        origin = graphRule,
        proposed = hasExperiment,
        legacySwitches = armFlag,
        confidenceNote = limitations,
        area = area,
        validation = validation,
        fallback = effectNotMeasured,
        arm = experiment,
    )
}
