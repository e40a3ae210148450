package com.example.bluetoothtest

/**
 * Private, so used only within this file. It is cited only by BUDGET_LEARNED, for the CDD rule
 * that a device may offer fewer than four advertising instances.
 */
private const val CDD_BLUETOOTH =
    "https://source.android.com/docs/compatibility/14/android-14-cdd#7_4_3_bluetooth"

/**
 * A specification citation in plain text rather than a link. It is built by string concatenation
 * and cited only by BUDGET_LEARNED, as the source for the controller reporting its own set count.
 */
private const val CORE_SETS =
    "Bluetooth Core Specification 5.4, Vol 4, Part E, section 7.8.58 " +
        "(LE Read Number of Supported Advertising Sets)"

/**
 * Private, so used only within this file. It is cited by three entries (NON_THROWING_START,
 * BUDGET_LEARNED and STUCK_REPORT), so editing it changes the source recorded for all three.
 */
private const val SET_CALLBACK =
    "https://developer.android.com/reference/android/bluetooth/le/AdvertisingSetCallback"

/**
 * Device-policy entries for Bluetooth LE advertising, and the checks that tell whether each
 * one is switched on.
 */
object AdvertisingPolicy {

    /**
     * One review stamp shared by every entry in this object. Changing it marks all seven entries
     * as reviewed at once, so an entry that needs a different stamp needs its own value.
     */
    private const val REVIEWED = "2026-10-14"

    /**
     * These ids are the keys that enabled() matches against the switched-off list, and they are
     * also the id of each entry. Renaming a string changes which switched-off setting applies to
     * that entry, so the constant and the entry's id must stay the same value.
     */
    const val ID_NON_THROWING_START = "advertising-start-non-throwing"
    const val ID_BUDGET = "advertising-set-budget-learned"
    const val ID_WATCHDOG = "advertising-set-watchdog-restart"
    const val ID_STUCK = "advertising-slots-stuck-report"
    const val ID_PAYLOAD = "advertising-legacy-payload-28-bytes"
    const val ID_MULTI_ADV_FLAG = "advertising-multi-adv-flag-not-trusted"
    /**
     * The only entry here with a version-bounded matcher (minSdk and maxSdk both 35) and
     * defaultOff set. Its behaviours list is empty, and no accessor below reads this id.
     */
    const val ID_A15_QUIESCE = "advertising-android15-slot-leak-quiesce"

    /** A refused advertising start is a report, not a crash: the stack's synchronous
     *  validation and adapter-state exceptions crashed the calling thread before A-01. */
    val NON_THROWING_START = DevicePolicyEntry(
        id = ID_NON_THROWING_START,
        title = "Starting an advertising set never throws into the app",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingNonThrowingStart),
        impact =
            "startAdvertisingSet validates synchronously: an oversize legacy payload or an " +
                "unsupported parameter throws IllegalArgumentException, and a start while the " +
                "adapter is off or turning off throws IllegalStateException (BT Adapter is not " +
                "turned ON). Every MeshLive advertising start (stable offer and discovery sets, " +
                "title and reach pages, the capacity probe) now turns those into a failure " +
                "status the callers already handle, so a delayed restart cannot end the process. " +
                "One callback object serves one set, and the stable set is started with duration " +
                "0 and no event limit so the stack re-enables it after every connection. An " +
                "adapter-off exception no longer counts as the stack refusing a hidden " +
                "(non-discoverable) advertisement. Off: the previous direct call (exceptions " +
                "propagate).",
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/framework/java/android/bluetooth/le/" +
                    "BluetoothLeAdvertiser.java",
                "startAdvertisingSet: legacy data > 31 bytes, unsupported PHY and bad " +
                    "duration/events throw IllegalArgumentException; the classic " +
                    "startAdvertising path reports DATA_TOO_LARGE instead",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/framework/java/android/bluetooth/le/" +
                    "BluetoothLeUtils.java",
                "checkAdapterStateOn throws IllegalStateException unless the adapter (or BLE " +
                    "mode) is on",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                SET_CALLBACK,
                "Public failure codes DATA_TOO_LARGE 1, TOO_MANY_ADVERTISERS 2, ALREADY_STARTED " +
                    "3, INTERNAL_ERROR 4, FEATURE_UNSUPPORTED 5",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        cases = listOf("none: no phone threw; unit tests cover the exception mapping"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-01: StableAdvertisingSet.startOnce called " +
                "startAdvertisingSet with no guard, so a stack that throws (adapter off during " +
                "a delayed restart, a rejected parameter) crashed the calling thread.",
        doNotApplyWhen = "The throwing behaviour is read from AOSP source (high); that any owned " +
            "phone reaches it is unmeasured.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "The call propagates its exception as before.",
    )

    /** The advertising-instance budget is whatever the controller reports — the CDD only
     *  says SHOULD 4, a cheap controller can offer one — and every app and the system share
     *  it, so it cannot be read. MeshLive learns it from refusals instead. */
    val BUDGET_LEARNED = DevicePolicyEntry(
        id = ID_BUDGET,
        title = "The advertising-set budget is learned from start refusals; optional sets yield",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingBudgetLearning),
        impact =
            "The number of advertising instances is whatever the controller reports (the CDD " +
                "only says SHOULD 4, a cheap controller can offer one) and every app and the " +
                "system share it, so it cannot be read. MeshLive learns it: a refusal with " +
                "TOO_MANY_ADVERTISERS while it owns n sets means the budget is n now (kept five " +
                "minutes). " +
                "With a short budget the reach and title sets do not start (they need one instance " +
                "plus one spare), and a refused session-critical set (the stream's own " +
                "advertisement) first stops the title set, then the reach set, waits for the " +
                "stack to confirm the stop (the instance is freed asynchronously) and retries " +
                "once. Priority: stable offer > reach > title > probe. Starts also wait up to " +
                "0.7 s for stops still in flight. No advertisement changes. Off: previous " +
                "behaviour (probe-only gating, no preemption, no stop wait).",
        sources = listOf(
            PolicySource(
                PolicySourceKind.CDD,
                CDD_BLUETOOTH,
                "7.4.3: SHOULD support multi advertisement with at least 4 slots; devices with " +
                    "fewer are legal",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                SET_CALLBACK,
                "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS: no advertising instance available",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/system/gd/hci/le_advertising_manager.cc",
                "allocate_advertiser returns an invalid id when every instance is used -> " +
                    "start_advertising_fail(TOO_MANY_ADVERTISERS); the id is freed " +
                    "asynchronously after a stop",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/system/bt/" +
                    "+/refs/heads/android11-release/stack/btm/ble_advertiser_hci_interface.cc",
                "Legacy HCI interface ReadInstanceCount returns 1: a controller with neither " +
                    "BT5 extended advertising nor vendor multi-adv has one instance for all apps",
            ),
            PolicySource(
                PolicySourceKind.BLUETOOTH_SPEC,
                CORE_SETS,
                "The controller reports its own number of advertising sets; Android exposes no " +
                    "API for it",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        cases = listOf(
            "none: no 1-slot phone is owned; the budget logic is covered by unit tests and the " +
                "test_adv_budget_cap simulation switch",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-02 (bluetooth.md adv-set-count-is-controller-dependent, " +
                "adv-legacy-single-instance; oem-bt.md C6): TOO_MANY was handled by skipping the " +
                "title set but a refused stream set had no recovery.",
        doNotApplyWhen = "Mechanism and the shared, asynchronous release are read from AOSP " +
            "(high); how many instances owned phones actually leave free beside other apps is " +
            "only what BENCHMARK adv_set_probe has logged; no real one-instance phone was tested.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "Optional sets are gated by the one-time probe as before; a refused stable " +
            "set fails with its status.",
    )

    /** A stable advertising set can stop, or stay disabled, without MeshLive asking, and a
     *  dead set is silent; without a watchdog the advertisement just dies. */
    val WATCHDOG_RESTART = DevicePolicyEntry(
        id = ID_WATCHDOG,
        title = "A stable advertising set that stops unexpectedly is restarted",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingSetRestart),
        impact =
            "If the stack reports the stable set stopped (onAdvertisingSetStopped) without " +
                "MeshLive asking, or reports it disabled and does not enable it again within " +
                "4 s (the stack itself disables a connectable set for an instant to rotate its " +
                "address every 7 to 15 minutes), the set is started again as a new set (new " +
                "address) with back-off 1, 2, 4, 8, 16 s and at most five restarts in ten " +
                "minutes; then the owner's own lost-handling takes over. The length of each " +
                "disable gap is logged, which is the only observable trace of the address " +
                "rotation. Title and reach sets restart the same way. Off: a stopped set stays " +
                "stopped until its owner starts it again.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/system/gd/hci/le_advertising_manager.cc",
                "handle_set_terminated re-enables non-directed sets with duration 0 and no " +
                    "event limit; rotation disables a connectable set, sets the new address " +
                    "and enables it again",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/framework/java/android/bluetooth/le/" +
                    "BluetoothLeAdvertiser.java",
                "onBluetoothServiceDown clears the advertiser's sets without delivering " +
                    "callbacks: a dead set is silent",
            ),
            PolicySource(
                PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/279e3c3a86",
                "2022-09-14, bug 246692649: rotation after a connection to a set was not " +
                    "re-armed before Android 14",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        cases = listOf("none: no unexpected stop has been captured on an owned phone"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-03 (oem-bt.md C7, bluetooth.md " +
                "adv-set-terminated-on-connection-and-reenable): StableAdvertisingSet ignored " +
                "onAdvertisingSetStopped and never checked onAdvertisingEnabled(false).",
        doNotApplyWhen = "The stack's re-enable and rotation behaviour is read from source; no " +
            "owned phone has shown a set that died silently, so the restart is defensive " +
            "engineering (a dead advertisement is worth restarting) rather than a measured fix.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "No restart; the owner's onLost path handles only failures of its own " +
            "fallback.",
    )

    /** Two TOO_MANY refusals while MeshLive owns no set mean other apps (or a leaked stack)
     *  hold every instance; Android 15's advertising manager can leak one when an address
     *  update meets a set removal. */
    val STUCK_REPORT = DevicePolicyEntry(
        id = ID_STUCK,
        title = "'No free advertising slots although none are ours' is detected and reported",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingStuckReport),
        impact =
            "Two TOO_MANY_ADVERTISERS refusals while MeshLive owns no advertising set mean " +
                "other apps, or a leaked stack, hold every instance. Reports on Redmi, Mi 11 " +
                "Lite, Galaxy A54 and Oppo phones say this persists until the phone restarts, " +
                "and Android 15's advertising manager leaks a slot when an address update meets " +
                "a set removal. MeshLive says so in plain words and names the remedy (turn " +
                "Bluetooth off and on; restart the phone) through the status line and " +
                "BENCHMARK adv_budget stuck, and exposes the state to the reliability banner. " +
                "It does not toggle Bluetooth. Off: the start fails with its status only.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/e28bb6de3f",
                "2025-01-09, bugs 380772123 / 388615378: 'Fix advertising set slot becoming " +
                    "unusable'; in android16-release, not in android15 branches; leaves every " +
                    "slot unusable until Bluetooth restarts",
            ),
            PolicySource(
                PolicySourceKind.GOOGLE_OPEN_SOURCE,
                "https://github.com/example-user/Bluetooth-LE-Spam/issues/140",
                "Redmi Note 9, Mi 11 Lite, Galaxy A54, Oppo Find X3 Lite: TOO_MANY_ADVERTISERS " +
                    "until the phone restarts (third-party issue tracker as recorded in the " +
                    "family research ble-library-trackers.md; not re-fetched)",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                SET_CALLBACK,
                "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        cases = listOf("none: not seen on an owned phone"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-02 / ble-library-trackers.md V1 (advertiser-slot leak): " +
                "TOO_MANY was only logged.",
        doNotApplyWhen = "The slot leak is a documented AOSP bug (fixed in 16); the " +
            "persistent-until-reboot reports are six mixed user comments on one third-party " +
            "issue tracker. The detection itself is a count of refusals and cannot misreport " +
            "other states.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "No report; the start failure reaches the user as 'advertising failed " +
            "(code 2)'.",
    )

    /** Android 13 and below charge a connectable legacy set the 3-byte Flags field, so the
     *  primary payload limit is 28 on those phones and 31 on Android 14 for sets that are
     *  not discoverable. */
    val LEGACY_PAYLOAD = DevicePolicyEntry(
        id = ID_PAYLOAD,
        title = "Every legacy advertisement fits the 28-byte connectable budget of Android 13 " +
            "and below",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingLegacyPayloadCap),
        impact =
            "Android 13 and below charge a connectable legacy advertisement the 3-byte Flags " +
                "field, leaving 28 bytes of primary data; Android 14 charges it only when the " +
                "set is also discoverable (31 bytes for the hidden-name sets). The same payload " +
                "that starts on Android 14 fails with DATA_TOO_LARGE on Android 12/13. MeshLive's " +
                "connectable primary data is one 128-bit service UUID (18 bytes) and every " +
                "manufacturer-data page is in the scan response (31 bytes, never charged flags); " +
                "a unit test checks the largest announcement, title, reach and name page against " +
                "the smaller budget, and a DEBUG line logs the sizes at each start. No " +
                "advertisement changed.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/framework/java/android/bluetooth/le/" +
                    "BluetoothLeAdvertiser.java",
                "totalBytes(): 2 header bytes per AD structure; Flags charged when connectable " +
                    "(Android 13) or connectable and discoverable (Android 14); scan response " +
                    "never",
            ),
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/le/" +
                    "AdvertisingSetParameters.Builder#setDiscoverable(boolean)",
                "setDiscoverable is API 34; a non-discoverable connectable set carries no " +
                    "Flags field",
            ),
            PolicySource(
                PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/6b5504173e",
                "2024-03-08, 'Add data size check on legacy advertising': Android 15's stack " +
                    "checks the length itself",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        cases = listOf("none: guard and sizes are checked by unit tests only"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-01 / aosp-bt-versions.md ADV-01: the per-SDK difference " +
                "is invisible in same-model benchmarks.",
        doNotApplyWhen = "The charging rule is read from AOSP (high); it has no runtime effect " +
            "while every payload fits, and no owned phone runs Android 13 or below with a " +
            "larger payload.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "No guard; an oversize payload would be reported as DATA_TOO_LARGE (or " +
            "thrown) by the stack.",
    )

    /** Herald and AltBeacon report the false negative (Galaxy S20 Exynos); the flag is read
     *  for logging only. */
    val MULTI_ADV_FLAG = DevicePolicyEntry(
        id = ID_MULTI_ADV_FLAG,
        title = "Advertising is not gated on isMultipleAdvertisementSupported()",
        matcher = DeviceMatcher(),
        behaviours = listOf(AdvertisingIgnoreMultiAdvFlag),
        impact =
            "BluetoothAdapter.isMultipleAdvertisementSupported() returns false on phones where " +
                "advertising works (Galaxy S20 Exynos), and is true only above a controller-" +
                "reported instance threshold. MeshLive reads it for logging only (adv_set_probe, " +
                "support bundle) and decides from actual start results: the budget is learned by " +
                "starting sets. A source test keeps the flag out of the advertising code's " +
                "decisions.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/bluetooth/BluetoothAdapter" +
                    "#isMultipleAdvertisementSupported()",
                "Whether the chipset supports more than one concurrent advertisement; CDD " +
                    "7.4.3 requires it to be reported truthfully from Android 11",
            ),
            PolicySource(
                PolicySourceKind.GOOGLE_OPEN_SOURCE,
                "https://github.com/theheraldproject/herald-for-android/issues/111",
                "SM-G980F (Exynos, Android 10): the flag is false yet advertising works " +
                    "(third-party issue tracker as recorded in the family research " +
                    "ble-library-trackers.md; not re-fetched)",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        cases = listOf("none"),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        traparSignal = "Device-family backlog (ble-library-trackers.md A11): do not gate " +
            "advertising on the flag.",
        doNotApplyWhen = "Two independent projects (Herald, AltBeacon) report the false " +
            "negative; MeshLive never gated on the flag, so this entry records a decision " +
            "and its guard rather than a behaviour change.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "n/a: the flag is not consulted.",
    )

    /** Android 15 stacks leak an advertiser-instance slot when an address update lands
     *  exactly at a set removal (fixed in Android 16). Disabling the set and waiting for
     *  the callback before stopping it should avoid the race; Experimental until an A/B on a
     *  15-device exists (A-02 root, ADV-03). */
    val A15_QUIESCE = DevicePolicyEntry(
        id = ID_A15_QUIESCE,
        title = "Android 15: disable an advertising set and let that confirm before stopping it",
        matcher = DeviceMatcher(sdkMin = 35, sdkMax = 35),
        behaviours = emptyList(),
        impact =
            "Hypothesis (Experimental, switch test_adv_quiesce_stop, default off): Android 15's " +
                "advertising manager leaks an instance when the address-update completion arrives " +
                "right after the set was removed, until Bluetooth restarts. Rotation does nothing " +
                "for a set that is not enabled, so disabling a set and waiting for " +
                "onAdvertisingEnabled(false) before stopAdvertisingSet shrinks the window. The fix " +
                "is in Android 16 and may already reach Android 15 phones through a Bluetooth " +
                "module update, so the security-patch window of the affected builds is unknown. " +
                "Promotion needs an A/B on an Android 15 phone that shows the slot count after " +
                "repeated rotation boundaries.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.AOSP_COMMIT,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth" +
                    "/+/e28bb6de3f",
                "2025-01-09, bugs 380772123 / 388615378: set random address completion right " +
                    "after removal leaves the slot unusable",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/modules/Bluetooth/" +
                    "+/refs/heads/android14-release/system/gd/hci/le_advertising_manager.cc",
                "set_advertising_set_random_address_on_timer: rotation of a set that is not " +
                    "enabled is skipped",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        cases = listOf("none: no Android 15 phone is owned for this"),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        traparSignal =
            "Device-family backlog A-02/A-03 root addendum (aosp-bt-versions.md ADV-03).",
        defaultOff = true,
        doNotApplyWhen = "The leak is a documented AOSP bug; that disabling first avoids it is " +
            "inferred from the rotation code and untested.",
        area = PolicyArea.BLUETOOTH_TRANSPORT,
        validationStatus = PolicyValidation.EXPERIMENTAL,
        fallback = "Sets are stopped directly, as before.",
    )

    /**
     * The entries of this object in one list, each value defined above appearing once. An entry
     * added above is part of this list only if it is also added here. The order follows the order
     * of definition.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        NON_THROWING_START,
        BUDGET_LEARNED,
        WATCHDOG_RESTART,
        STUCK_REPORT,
        LEGACY_PAYLOAD,
        MULTI_ADV_FLAG,
        A15_QUIESCE,
    )

    /**
     * An entry counts as on unless DevicePolicyOff.isOff reports its id among
     * DeviceFamilyPolicy.switchedOff. Every accessor below goes through here, so the switched-off
     * list is read afresh on each call and a change to it takes effect at the next check.
     */
    fun enabled(id: String): Boolean = !DevicePolicyOff.isOff(id, DeviceFamilyPolicy.switchedOff)

    /**
     * Gates the guarded start described by NON_THROWING_START. When this returns false, the
     * entry's fallback applies and the start call's exceptions propagate.
     */
    fun nonThrowingStart(): Boolean = enabled(ID_NON_THROWING_START)
    /**
     * The base switch for budget learning. preemptOn and stopSettleOn both require it, so this
     * single id controls three behaviours.
     */
    fun budgetOn(): Boolean = enabled(ID_BUDGET)
    /**
     * Preemption rides on the budget entry. If ID_BUDGET is switched off, this is false whatever
     * AdvertisingSwitches.budgetPreempt says, and because && short-circuits, the switch is not
     * read at all. With the entry on, the switch alone decides. For example, budget on and switch
     * off gives false, so learning continues without stopping optional sets.
     */
    fun preemptOn(): Boolean = budgetOn() && AdvertisingSwitches.budgetPreempt
    /**
     * The stop wait follows the same rule as preemption: the budget entry must be on and
     * AdvertisingSwitches.stopSettle must be true. Turning the budget entry off therefore removes
     * learning, preemption and the stop wait together.
     */
    fun stopSettleOn(): Boolean = budgetOn() && AdvertisingSwitches.stopSettle
    /**
     * The watchdog needs both its own entry and AdvertisingSwitches.watchdogRestart. Either one
     * alone can turn restarts off. The entry is checked first, so the switch is not read while the
     * entry is off.
     */
    fun watchdogOn(): Boolean = enabled(ID_WATCHDOG) && AdvertisingSwitches.watchdogRestart
    /**
     * The stuck report depends only on its own entry, not on ID_BUDGET. It can stay on while
     * budget learning is switched off, and the other way round.
     */
    fun stuckReportOn(): Boolean = enabled(ID_STUCK)

    /**
     * This file's words for the fields of [DevicePolicyEntry]: behaviours are the effects, impact
     * the behaviour, cases the evidence, traparSignal the origin, doNotApplyWhen the confidence note,
     * validationStatus the validation; defaultOff marks an entry that is off by default, so it stays
     * a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        behaviours: List<DevicePolicyEffect>,
        impact: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        cases: List<String>,
        confidence: PolicyConfidence,
        reviewed: String,
        traparSignal: String,
        doNotApplyWhen: String,
        area: PolicyArea,
        validationStatus: PolicyValidation,
        fallback: String,
        defaultOff: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = behaviours,
        behaviour = impact,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = cases,
        confidence = confidence,
        reviewed = reviewed,
        origin = traparSignal,
        proposed = defaultOff,
        confidenceNote = doNotApplyWhen,
        area = area,
        validation = validationStatus,
        fallback = fallback,
    )
}
