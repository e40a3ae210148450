/*
 * Gathers Android BLE scanning workarounds and diagnostics as DevicePolicyEntry records, together
 * with helpers for switch lookup and for reserving a scan start. Each entry is built through the
 * private factory at the end of the object. That factory maps this file's field words (why,
 * status, lesson, limits, expectation, defaultOff) onto the class's own parameter names. The eight
 * entries are then collected in the entries list, in declaration order. isOff and enabled look
 * switches up by an entry's id string, while reserveBlocking loops on a ScanStartGate, sleeping
 * between attempts until a start is granted or the next wait would pass its cap.
 */
package com.example.bluetoothtest

import kotlin.collections.emptySet

/**
 * Holds only read-only vals and no var fields. The one piece of changing state, the waited total
 * in reserveBlocking, is a local, so concurrent calls share nothing here except the gate and
 * budget their callers pass in.
 */
object ScanPolicy {
    /**
     * A single review stamp passed to the reviewedOn of all eight entries, so a new review pass
     * changes this one constant instead of eight arguments.
     */
    private const val REVIEWED = "2026-10-14"
    /**
     * The four prefixes below are used only inside PolicySource locations, where each source
     * appends a file path and line anchor. Changing one prefix retargets every source built on it,
     * and each of the four is used by at least one entry.
     */
    private const val A10_BT =
        "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/android10-release"
    private const val A11_BT =
        "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/heads/android11-release"
    private const val A13_BT =
        "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/refs/heads/android13-release"
    private const val A14_BT =
        "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/refs/heads/android14-release"

    /**
     * Every entry passes named arguments such as why, lesson and expectation, which only the
     * private factory at the end of the object accepts, so these calls resolve to it. The factory
     * then names the class by its full package path, which reaches the real constructor rather
     * than calling itself. This entry's matcher gets 29 and 30, the SDK levels its own text ties
     * to Android 10 and 11. It leaves defaultOff at false, as do the next three entries.
     */
    val LOCATION_SWITCH_GATE = DevicePolicyEntry(
        id = "android10-11-location-switch-scan-gate",
        title = "Android 10-11: scan results need the Location switch on",
        matcher = DeviceMatcher(29, 30),
        why = "Android 10 and 11 drop every BLE scan result when the Location switch " +
            "is off, without any error (the scan 'starts' and stays empty). The app " +
            "checks the switch (runtime, not a model list), logs `scan_env`, tells the " +
            "reliability banner to say 'Turn on Location so Android lets this phone " +
            "find nearby phones (location is not recorded)' with a link to Location " +
            "settings, and when the switch turns on restarts discovery through the " +
            "scan-start gate (5 starts per 30 s). Android 12+ is not affected: " +
            "BLUETOOTH_SCAN is declared neverForLocation. No background-location " +
            "permission is requested.",
        effects = listOf(ScanBehaviourEffect("log scan_env (location switch, " +
            "permission, SDK) when a discovery scan starts; report the blocked state " +
            "to the reliability banner; restart discovery through the scan-start gate " +
            "when the switch turns on")),
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A10_BT/src/com/android/bluetooth/Utils.java#368",
                "checkCallerHasFineLocation: blockedByLocationOff() ('Permission denial: Location is off') is the first test"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A10_BT/src/com/android/bluetooth/gatt/ScanManager.java#325",
                "Cannot start unfiltered scan in location-off; MODE_CHANGED_ACTION receiver restarts suspended scans"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/connectivity/bluetooth/bt-permissions",
                "On Android 11 and lower a Bluetooth scan could be used to gather the user's location; Android 12 adds neverForLocation")
        ),
        status = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: no saved run switched Location off on an Android " +
            "10-11 phone"),
        confidence = PolicyConfidence.HIGH,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-01 (device-family research 2026-10-14): only " +
            "OfflineAppShareActivity checked the Location switch.",
        limits = "AOSP code read for Android 10; Android 11 keeps the check. OEM " +
            "changes unknown. Not phone-tested: A15s (Android 10) and ASUS (Android " +
            "11) with Location off should show the banner and zero results.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        expectation = "Discovery scans run unchanged; with Location off they return " +
            "nothing silently, as before."
    )

    /**
     * The matcher is built with no arguments, unlike the two entries bounded by 29 and 30.
     * Validation is EXPERIMENTAL, yet defaultOff stays false, so proposed is false. The restart
     * arm that the text describes has its own separately named switch. The 30 s, 120 s and 10 min
     * figures exist here only as prose, so any change to the watchdog's timing has to be copied
     * into these strings by hand to keep the record accurate.
     */
    val SCAN_SILENCE_WATCHDOG = DevicePolicyEntry(
        id = "scan-silence-watchdog",
        title = "Log a scan that goes silent while a peer is expected",
        matcher = DeviceMatcher(),
        why = "Android can stop delivering scan results without any onScanFailed: " +
            "Doze, background throttling, the scan-timeout downgrade, Location off on " +
            "Android 10-11, a phone maker's power manager. The watchdog (bitchat's " +
            "model: 30 s check, 120 s stale) logs `BENCHMARK scan_stale` with the " +
            "suspected cause (location_off, doze, timeout_window, oem_pause, " +
            "background, none). A restart is a separate Experimental arm " +
            "(`test_scan_stale_restart`): one restart through the scan-start gate, " +
            "thresholds doubling to 10 min. The stack drops a scan start over its " +
            "5-per-30-s quota WITHOUT any onScanFailed (aosp-bt-versions SCAN-01), so " +
            "a silent scan with a full start budget is named `scan_quota_silent`. The " +
            "address rotation every 7-15 min (Android 11+) pauses scanning for " +
            "milliseconds only and the heartbeat is any matching result whatever its " +
            "address, so it cannot trip the 120 s threshold.",
        effects = listOf(ScanBehaviourEffect("every 30 s: if a continuous scan has " +
            "been silent for 120 s (doubling to 10 min) and a peer was seen within " +
            "the last hour, log scan_stale with the suspected cause")),
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/gatt/ScanManager.java#1341",
                "regularScanTimeout: a filtered scan client is moved to a downgraded (LOW_POWER) scan, an unfiltered one to opportunistic"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/os/PowerManager#isDeviceIdleMode()",
                "isDeviceIdleMode: Doze; the cause classification reads it"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/training/monitoring-device-state/doze-standby",
                "Doze and App Standby defer background work and network access")
        ),
        status = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no saved run recorded a silent scan with a peer in " +
            "range"),
        confidence = PolicyConfidence.MEDIUM,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-04: restarts happened only on a schedule (R19) and on " +
            "onScanFailed, never on result silence.",
        limits = "The causes are documented; the thresholds are bitchat's (30 s / " +
            "120 s), not measured limits. Whether a restart helps is unproven, hence " +
            "the separate default-off arm.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        expectation = "No scan_stale line; scans restart only on schedule and " +
            "failure, as before."
    )

    /**
     * Uses a no-argument matcher and leaves defaultOff at false. Its text says that this entry's
     * id is the off-switch for the recovery code, so renaming the id string changes the key that
     * isOff and enabled are asked about, and any switch set holding the old id no longer turns it
     * off.
     */
    val BLUETOOTH_PROCESS_RESTART_RECOVERY = DevicePolicyEntry(
        id = "bluetooth-process-restart-recovery",
        title = "Rebuild BLE scanners after Bluetooth off/on or a Bluetooth process restart",
        matcher = DeviceMatcher(),
        why = "When the adapter turns off or the Bluetooth process restarts, every " +
            "native scanner, advertising set, GATT server handle and L2CAP PSM is gone " +
            "while the Java wrappers stay alive and silent. The app counts a Bluetooth " +
            "epoch (one per off -> on episode), pauses its scanners at off and " +
            "restarts them after on, through the scan-start gate; other owners " +
            "register their own rebuild. Ships ON because a stopped scan is already " +
            "dead. A crashed Bluetooth process is restarted by the system after 400 " +
            "ms x (retry + 1), at most 6 times in a row, then stays off; three off " +
            "episodes in a minute are reported as a suspected crash loop. This entry " +
            "documents the source; the code is generic and its off-switch is this id.",
        effects = listOf(ScanBehaviourEffect("track the adapter state (hidden BLE_ON " +
            "states tolerated), pause scanners when it goes off, restart them through " +
            "the scan-start gate 500 ms+ after STATE_ON with jitter and back-off, " +
            "count an epoch")),
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/framework/java/android/bluetooth/le/BluetoothLeUtils.java#170",
                "checkAdapterStateOn throws IllegalStateException unless the adapter is ON or BLE_ON"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter#ACTION_STATE_CHANGED",
                "ACTION_STATE_CHANGED: STATE_OFF, TURNING_ON, ON, TURNING_OFF")
        ),
        status = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no saved run toggled Bluetooth during an active scan"),
        confidence = PolicyConfidence.MEDIUM,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-08: CocAutoGatt reset only CoC registration counts on " +
            "adapter state; scanners were never rebuilt.",
        limits = "State machine is documented; the exact broadcast order for BLE_ON " +
            "varies by Android version and is tolerated, not relied on. Not " +
            "phone-tested.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        expectation = "A scan stopped by the adapter turning off stays stopped until " +
            "its owner restarts it."
    )

    /**
     * Shares the 29/30 matcher with the location gate. Evidence is a List<String>, and this entry
     * is the only one with two elements, one per observed run; every other entry holds a single
     * element explaining why no evidence exists. Its limits text is the reason the scope covers
     * SDK 30 as well as 29.
     */
    val ANDROID10_SCANNER_LEAK = DevicePolicyEntry(
        id = "android10-scanner-leak-on-process-death",
        title = "Android 10-11: stop scans before the process exits; count unclean exits",
        matcher = DeviceMatcher(29, 30),
        why = "On stock Android 10 a scanner whose app process dies is never " +
            "unregistered (the death recipient marks a copy of the client), draining " +
            "the shared 32-slot pool until `startScan` fails with code 2 and connects " +
            "report 257 for every app. The app stops all scanners in the service " +
            "teardown (every SDK), keeps a marker file while a scanner is registered, " +
            "counts unclean exits at the next start, and names scan error 2 / GATT 257 " +
            "on SDK 29-30 as this leak in diagnostics (SDK 30 measured on the ASUS, " +
            "see evidence). A one-tap Bluetooth restart is a design decision (Q-N1), " +
            "not part of this entry, and BluetoothAdapter.enable()/disable() always " +
            "fail for apps targeting API 33+ (this app targets 36), so a restart can " +
            "only be a user toggle in Settings.",
        effects = listOf(ScanBehaviourEffect("write a 'scanner registered' marker " +
            "while any app scanner is registered, count markers found at next start, " +
            "classify scan error 2 / GATT 257 as the Android 10 scanner leak")),
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/+/8471db45665399101279b23a827b1681bb52a810",
                "Fix scanner leak when the app dies (b/143588356), Android 11"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A10_BT/src/com/android/bluetooth/gatt/GattService.java#330",
                "ScannerDeathRecipient.binderDied stops a new ScanClient copy; the registered client's appDied stays false"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A11_BT/src/com/android/bluetooth/gatt/GattService.java#350",
                "android11-release looks the real client up (getScanClient)")
        ),
        status = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "lane11 ASUS (Android 11, SDK 30, patch 2021-06-01): `dumpsys " +
                "bluetooth_manager` GATT Scanner Map lists 25 'Ongoing scans' for " +
                "com.example.bluetoothtest (1583 started / 1558 stopped) back to 10-12 " +
                "and the 32-slot pool full (`MAX client reached: 32`); the three " +
                "ongoing starts inside the saved logs match, to the second, the first " +
                "scan of a process the lane driver force-killed " +
                "(benchmarks/runs/lane11-stats-20261015/m-asus-btmgr). Intermittent: " +
                "3 of about 77 force-killed processes in the saved lane11 ASUS logs " +
                "leaked.",
            "Redmi Note 9S (Android 11, SDK 30, MIUI, patch 2022-03-01), 2026-10-20 " +
                "win-userflow qw-packaged redmi-failfast-3: after 61 counted unclean " +
                "exits the pool had one free slot; the first scanner got `allocated " +
                "gatt_if=32`, the call-listener GATT server then failed (`MAX client " +
                "reached: 32`, status 128) and took slot 32 when the scanner stopped, " +
                "and the Nearby scanner failed with code 2 (stack status 133) on every " +
                "retry. Logged as `android11_scanner_leak_suspected`; the Nearby list " +
                "now says Bluetooth needs a restart (ScanRestartHint)."
        ),
        confidence = PolicyConfidence.HIGH,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-09: no onTaskRemoved, scans were not stopped in service " +
            "teardown.",
        limits = "AOSP code read for stock Android 10 (fixed in the Android 11 " +
            "source); measured on an Android 11 ASUS build whose stack still leaked " +
            "scanner registrations of force-killed processes, so the scope covers SDK " +
            "29 and 30. OEM backports unknown. Intermittent, not every kill leaks.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        expectation = "No marker, no classification; scans are still stopped by " +
            "their owners' close()."
    )

    /**
     * The first of the four entries that set defaultOff = true, which the factory passes on as
     * proposed = true. The effects text gives two renewal periods chosen by Android version, and
     * confidence is LOW even though status is OFFICIAL. That pairing is explained in limits: the
     * mechanism is sourced, but its effect has not been measured.
     */
    val SCAN_TIMEOUT_RENEWAL = DevicePolicyEntry(
        id = "le-scan-timeout-renewal",
        title = "Stop all app scanners together before the stack's scan-timeout downgrade (Experimental)",
        matcher = DeviceMatcher(),
        why = "AOSP measures a scan as 'too long' from the app's first running scan " +
            "(AppScanStats.mScanStartTime resets only when the app had no scan), so " +
            "restarting one scanner does not reset the clock while another runs. " +
            "Renewal stops all of them together. Experimental, default off: " +
            "`test_scan_renewal_all=true`.",
        effects = listOf(ScanBehaviourEffect("every 8 min (Android 14+) / 25 min " +
            "(Android 10-13): stop every registered scanner for >= 1 s, then restart " +
            "them through the scan-start gate; deferred while a call discovery or " +
            "dial is in flight")),
        sources = listOf(
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/gatt/AppScanStats.java#265",
                "if (!isScanning()) mScanStartTime = startTime: the per-app clock restarts only after no scan"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A14_BT/android/app/src/com/android/bluetooth/btservice/AdapterService.java#6777",
                "default scan timeout 10 min on Android 14+"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A13_BT/android/app/src/com/android/bluetooth/btservice/AdapterService.java#5288",
                "default scan timeout 30 min on Android 13")
        ),
        status = PolicySourceStatus.OFFICIAL,
        evidence = listOf("none: no saved run measured peer sightings per minute past " +
            "minute 10 of a continuous scan"),
        confidence = PolicyConfidence.LOW,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-03: BleL2capDiscovery, the probes and the stream " +
            "scanners each own a scan; nothing renewed them together.",
        defaultOff = true,
        limits = "High on the mechanism (AOSP code), low on the effect size: no " +
            "phone has shown the rate drop yet.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        expectation = "Only the relay helper's own scanner restarts (SDK-aware " +
            "interval); other scanners run unchanged."
    )

    /**
     * Like the renewal entry, this one is EXPERIMENTAL and sets defaultOff. The matcher has no
     * arguments because the text says the fallback is triggered at runtime, never by device model.
     * The effects string orders the steps: a stale verdict, then a short unfiltered probe, then
     * software matching until the screen turns off.
     */
    val SCAN_HARDWARE_FILTER_FALLBACK = DevicePolicyEntry(
        id = "scan-hardware-filter-fallback",
        title = "Filtered scan yields nothing: software-filter fallback while the screen is on (Experimental)",
        matcher = DeviceMatcher(),
        why = "Some controllers accept an offloaded filter and never report a match. " +
            "The fallback is runtime-triggered (never by model) and reverts to the " +
            "filtered scan when the screen turns off. Experimental, default off: " +
            "`test_scan_sw_filter_fallback=true`. The platform has no public " +
            "'hardware filtering off' setting.",
        effects = listOf(ScanBehaviourEffect("after a stale verdict with the " +
            "screen on and no other cause, an unfiltered 3 s probe; if " +
            "advertisements arrive, discovery scanners use an empty filter and " +
            "match the service UUID in software until the screen turns off")),
        sources = listOf(
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter#isOffloadedFilteringSupported()",
                "isOffloadedFilteringSupported: a hint only; support is reported, not proven to deliver"),
            PolicySource(PolicySourceKind.AOSP_SOURCE,
                "$A10_BT/src/com/android/bluetooth/gatt/ScanManager.java#1054",
                "shouldUseAllPassFilter: more filters than free hardware slots makes the stack scan all-pass")
        ),
        status = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: no owned phone showed a filtered scan returning " +
            "nothing"),
        confidence = PolicyConfidence.MEDIUM,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-06: ScanFailurePolicy handles failures, not a scan that " +
            "runs and reports nothing.",
        defaultOff = true,
        limits = "Field reports (Scanner-Compat #79 Samsung A10/A50, #16 Huawei P8 " +
            "Lite) are library-tracker evidence; no official statement.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        expectation = "The filtered scan keeps running (silently empty if the " +
            "controller is broken)."
    )

    /**
     * The matcher takes a set of lowercase manufacturer strings instead of SDK levels. The effects
     * text and the expectation both state that no behaviour changes, yet defaultOff is still set,
     * so the entry is still passed on as proposed. Its only listed source is a general platform
     * page, which is why status is PARTIAL and confidence LOW.
     */
    val HYPEROS_DEEPDOZE_SCAN_BLOCK = DevicePolicyEntry(
        id = "hyperos-deepdoze-scan-block",
        title = "Xiaomi/Redmi/POCO: background scans may deliver nothing in Deep Doze (diagnostic)",
        matcher = DeviceMatcher(manufacturers = setOf("xiaomi", "redmi", "poco")),
        why = "A MIUI/HyperOS ScanManager logs 'is Deep Doze, non-system software " +
            "won't start scan!'; a scan from a foreground service then delivers zero " +
            "results. Detect, do not assume: screen off + device idle + zero results " +
            "-> the watchdog's suspected cause. No behaviour change.",
        effects = listOf(ScanBehaviourEffect("no effect: the scan_stale line names " +
            "oem_pause or doze; the banner text belongs to the reliability batch")),
        sources = listOf(
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/training/monitoring-device-state/doze-standby",
                "Doze defers background work; vendor Deep Doze is a stricter, undocumented variant")
        ),
        status = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: Nordic DevZone thread 129338 reports it for a " +
            "Xiaomi phone; no local run"),
        confidence = PolicyConfidence.LOW,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-04 (oem-bt.md A2).",
        defaultOff = true,
        limits = "One forum report; cause unresolved even there. Never claim relay " +
            "survival in Deep Doze on Xiaomi.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        expectation = "Nothing changes."
    )

    /**
     * The manufacturer set here shares two strings with the previous entry's set, so when a maker
     * is added to or removed from one of them, check whether the other needs the same change. Like
     * the previous entry, it is diagnostic only, sets defaultOff and expects nothing to change.
     */
    val OEM_SCREENOFF_SCAN_PAUSE = DevicePolicyEntry(
        id = "oem-screenoff-scan-pause-vivo-poco-oppo",
        title = "vivo/iQOO/OPPO/Xiaomi: scan may pause with the screen off (diagnostic)",
        matcher = DeviceMatcher(manufacturers = setOf("vivo", "iqoo", "oppo", "xiaomi", "poco")),
        why = "Reports (react-native-ble-plx #1172, Android 15) say scanning pauses " +
            "with the screen off and resumes at screen on even with a foreground " +
            "service and battery optimisation off; vivo's 'Background power " +
            "consumption' setting fixed it. Diagnostic only here.",
        effects = listOf(ScanBehaviourEffect("no effect: the scan_stale line names " +
            "oem_pause; guidance text belongs to the reliability batch")),
        sources = listOf(
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/training/monitoring-device-state/doze-standby",
                "vendor power managers sit above Android's own background rules")
        ),
        status = PolicySourceStatus.PARTIAL,
        evidence = listOf("none: single issue-tracker report; no local run"),
        confidence = PolicyConfidence.LOW,
        reviewedOn = REVIEWED,
        lesson = "Backlog S-04 (oem-bt.md S2-04).",
        defaultOff = true,
        limits = "One report, consistent with Don't Kill My App (community) for " +
            "vivo; unverified.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validation = PolicyValidation.EXPERIMENTAL,
        expectation = "Nothing changes."
    )

    /**
     * Lists all eight entries in declaration order. Object properties are initialised top to
     * bottom, so this list must stay below every val it names; placed above them, it would capture
     * nulls. A new entry needs both its own val and a place in this list, or it is absent from
     * everything that reads entries.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        LOCATION_SWITCH_GATE, SCAN_SILENCE_WATCHDOG,
        BLUETOOTH_PROCESS_RESTART_RECOVERY, ANDROID10_SCANNER_LEAK,
        SCAN_TIMEOUT_RENEWAL, SCAN_HARDWARE_FILTER_FALLBACK,
        HYPEROS_DEEPDOZE_SCAN_BLOCK, OEM_SCREENOFF_SCAN_PAUSE
    )

    /**
     * Reserves a scan start in [gate], sleeping for as long as the gate asks.
     * Returns false without sleeping once the total wait would exceed [maxWaitMs].
     */
    fun reserveBlocking(
        gate: ScanStartGate,
        budget: LeScanStartBudget?,
        maxWaitMs: Long = 35_000L,
        sleep: (Long) -> Unit = Thread::sleep
    ): Boolean {
        // Counts only time actually slept. A wait the loop refuses never adds to it, so the cap
        // compares against real sleeping time.
        var waited = 0L
        while (true) {
            // Asks the gate afresh on every pass and uses only the newest answer, never the first
            // one. The budget, null or not, is handed through unchanged on each call.
            val wait = gate.reserve(budget)
            // A zero or negative answer means the start is reserved. The method returns at once,
            // even on the first pass, when nothing has been slept.
            if (wait <= 0L) {
                return true
            }
            // Checked before sleeping. With maxWaitMs 35 000 and the gate answering 20 000 twice,
            // the first pass sleeps (0 + 20 000 ≤ 35 000) and waited becomes 20 000. The second
            // pass returns false (40 000 > 35 000), having slept 20 s rather than 40 s. With
            // maxWaitMs 0, any positive answer returns false at once without sleeping.
            if (waited + wait > maxWaitMs) {
                return false
            }
            // sleep defaults to Thread::sleep, so the calling thread blocks here, and an
            // InterruptedException leaves the method without a result. A recording lambda can be
            // passed instead, which lets the loop's arithmetic run without real delay.
            sleep(wait)
            // Adds only the wait just slept, so after n passes waited is the sum of the first n
            // gate answers, each of which passed the cap check.
            waited += wait
        }
    }

    /**
     * Forwards unchanged to DevicePolicyOff.isOff. viewOff defaults to an empty set, so a caller
     * holding only one set of switched-off ids can leave it out.
     */
    fun isOff(id: String, switchedOff: Set<String>, viewOff: Set<String> = emptySet()): Boolean =
        DevicePolicyOff.isOff(id, switchedOff, viewOff)

    /**
     * Reads DebugTunables.devicePolicyOff on every call and passes no viewOff set, then negates
     * the answer. An id absent from that set counts as enabled, including an id that matches no
     * entry in the list above.
     */
    fun enabled(id: String): Boolean = !isOff(id, DebugTunables.devicePolicyOff)

    /**
     * This file's words for the fields of [DevicePolicyEntry]: why is the behaviour, status the
     * source status, reviewedOn the review date, lesson the origin, limits the confidence note,
     * expectation the fallback; defaultOff marks an Experimental entry that is off by default, so
     * it stays a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        why: String,
        effects: List<DevicePolicyEffect>,
        sources: List<PolicySource>,
        status: PolicySourceStatus,
        evidence: List<String>,
        confidence: PolicyConfidence,
        reviewedOn: String,
        lesson: String,
        limits: String,
        area: PolicyArea,
        validation: PolicyValidation,
        expectation: String,
        defaultOff: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = effects,
        behaviour = why,
        sources = sources,
        sourceStatus = status,
        evidence = evidence,
        confidence = confidence,
        reviewed = reviewedOn,
        origin = lesson,
        proposed = defaultOff,
        confidenceNote = limits,
        area = area,
        validation = validation,
        fallback = expectation,
    )
}
