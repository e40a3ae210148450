/*
 * Turns device state into background-reliability findings and the settings pages that address
 * them. Other threads report observations through the note and record methods, which write
 * volatile fields; status resolves the device policy, gathers a BackgroundSnapshot from platform
 * services, those fields and other singletons, and hands both to evaluate, which runs its checks
 * in a fixed order and returns findings in that order. statusLine and logStatus flatten the result
 * into one log line, selectForCard and cardIssues cut it down for the battery-exemption card, and
 * intentFor and openSettings turn a finding's doorways into intents and launch the first that
 * works.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Foreground-service type bits.
private const val FGS_MEDIA_PLAYBACK = 2
/**
 * Each type is a distinct single bit, which foregroundTypeLabels relies on when it masks with and
 * and combines with or.
 */
private const val FGS_LOCATION = 8
private const val FGS_CONNECTED_DEVICE = 16
private const val FGS_CAMERA = 64
private const val FGS_MICROPHONE = 128

/** Labels for a foreground-service type mask, joined by "+"; unknown bits are
 *  appended as one hex value, and an empty mask is "none". */
fun foregroundTypeLabels(types: Int): String {
    // A zero mask returns early; otherwise names come out in the fixed order of the list below,
    // not in bit order.
    if (types == 0) return "none"
    val labels = listOfNotNull(
        if ((types and FGS_CONNECTED_DEVICE) != 0) "connectedDevice" else null,
        if ((types and FGS_CAMERA) != 0) "camera" else null,
        if ((types and FGS_MICROPHONE) != 0) "microphone" else null,
        if ((types and FGS_MEDIA_PLAYBACK) != 0) "mediaPlayback" else null,
        if ((types and FGS_LOCATION) != 0) "location" else null,
    )
    // known is 218; whatever remains after masking it out is printed once in hex. Example: 81 (16,
    // 64 and 1) gives connectedDevice+camera+0x1.
    val known = FGS_CONNECTED_DEVICE or FGS_CAMERA or FGS_MICROPHONE or FGS_MEDIA_PLAYBACK or FGS_LOCATION
    val rest = (types and known.inv()).takeIf { it != 0 }?.let { "0x" + Integer.toHexString(it) }
    return (labels + listOfNotNull(rest)).joinToString("+")
}

/** True when [error] is the SecurityException thrown for starting a
 *  foreground service whose type needs a permission the app lacks. */
fun isForegroundTypePermissionMissing(error: Throwable): Boolean =
    error is SecurityException && error.message?.let {
        // Both phrases must appear; a null message or any other exception type gives false.
        it.contains("Starting FGS with type") && it.contains("requires permissions")
    } == true

/** True when the system refused to start a foreground service. */
fun isForegroundServiceRefusal(error: Throwable): Boolean =
    error.javaClass.simpleName == "ForegroundServiceStartNotAllowedException" ||
        (error is SecurityException && error.message?.contains("foreground only permission") == true)

/**
 * Background-reliability checks: collects a snapshot from Android APIs, evaluates it against
 * the resolved device policy and turns the findings into guidance with settings doorways.
 */
object BackgroundReliability {

    /** Exit records older than this (3 days) produce no finding. */
    const val RECENT_EXIT_MS = 259_200_000L

    /** App standby bucket values: rare and restricted. */
    const val STANDBY_BUCKET_RARE = 40
    // evaluate reports any bucket of at least STANDBY_BUCKET_RARE and raises it to action-needed
    // from STANDBY_BUCKET_RESTRICTED up, so 40 is advisory, 45 is action-needed and lower values
    // give no finding.
    const val STANDBY_BUCKET_RESTRICTED = 45

    // ---- Observed pause reasons -----------------------------------------------------------
    // @Volatile: these are written from other threads and read by the status snapshot.
    @Volatile private var lastScanSuspect: String? = null

    // Set to heads_up_only by recordIncomingUi, null otherwise; incomingPopupIssues and
    // selectForCard read it through the snapshot.
    @Volatile private var incomingUiResult: String? = null
    // Copied into each snapshot taken after it is set, where it drives the
    // foreground-service-refused finding.
    @Volatile private var lastFgsFailure: String? = null

    /** Records the start at most once per process (see recordAtStart). */
    private val startRecorded = AtomicBoolean(false)

    // The stored label reaches a snapshot only while the scan health threshold exceeds 120 000 ms;
    // below that it is ignored, not cleared.
    fun noteScanStale(suspect: String) {
        lastScanSuspect = suspect
    }

    // Injected "is an always-on role active?" check; defaults to false.
    @Volatile
    var alwaysOnRole: () -> Boolean = { false }

    fun recordIncomingUi(headsUpOnly: Boolean) {
        // A later call with false clears the marker, so only the most recent incoming-call result
        // counts.
        incomingUiResult = if (headsUpOnly) "heads_up_only" else null
    }

    // The reason is shown verbatim in the refused finding's detail text.
    fun recordForegroundServiceFailure(reason: String) {
        lastFgsFailure = reason
        // Wrapped so a logging failure cannot propagate after the reason has already been stored.
        runCatching { Log.w("BluetoothVideo", "Background reliability: foreground service refused: $reason") }
    }

    // ---- Snapshot collection --------------------------------------------------------------

    // May probe the MIUI pop-up permission when BackgroundSwitches.miuiAppOpsProbe is on.
    fun status(context: Context): BackgroundReliabilityStatus {
        // status itself caches nothing: each call resolves the policy and reads every platform
        // value again.
        val resolved = DeviceFamilyPolicy.current()
        val appContext = context.applicationContext
        val snapshot = snapshot(appContext, resolved)
        // One resolved policy feeds both the snapshot and the evaluation, so both agree on which
        // entries are active.
        return BackgroundReliabilityStatus(snapshot, evaluate(snapshot, resolved))
    }

    /** Logs the status line; the start itself is recorded once per process. */
    fun logStatus(context: Context) {
        // Once per process, not once per activity creation: the record's age must mean
        // "since the process started".
        if (startRecorded.compareAndSet(false, true)) {
            // compareAndSet flips the flag before recordAtStart runs, so a failing recordAtStart
            // is not retried later in this process.
            runCatching { PhoneUpdateTracker.recordAtStart(context.applicationContext) }
        }
        // A RuntimeException from status or from logging is swallowed; the status line is then
        // simply not written.
        try {
            Log.i("BluetoothVideo", statusLine(status(context)))
        } catch (_: RuntimeException) {
        }
    }

    internal fun statusLine(status: BackgroundReliabilityStatus): String {
        val snapshot = status.snapshot
        // Sorted so the same installed set always logs identically; an empty set logs none.
        val killers = snapshot.installedKillerPackages.sorted().joinToString(",").ifEmpty { "none" }
        val issues = status.issues.joinToString(",") { "${it.id}:${it.severity.name.lowercase(Locale.ROOT)}" }
            .ifEmpty { "none" }
        // Tri-state flags: 1 for true, 0 for false, ? when the value could not be read.
        fun flag(value: Boolean?) = when (value) { true -> "1"; false -> "0"; null -> "?" }
        // Example tail: killers=none | issues=battery-optimization:advisory |
        // lastExit=SYSTEM_POLICY; the lastExit part is left out when no exit is recorded.
        val exit = snapshot.lastExitCause?.let { " | lastExit=$it" } ?: ""
        return "Background reliability: sdk=${snapshot.sdkInt} | manufacturer=${snapshot.manufacturer}" +
            " | ignoringBatteryOpt=${flag(snapshot.ignoringBatteryOptimizations)}" +
            " | backgroundRestricted=${flag(snapshot.backgroundRestricted)}" +
            " | standbyBucket=${snapshot.standbyBucket ?: "?"}" +
            " | powerSave=${flag(snapshot.powerSaveMode)}" +
            " | autoRevokeExempt=${flag(snapshot.autoRevokeExempt)}" +
            " | killers=$killers | issues=$issues$exit"
    }

    private fun snapshot(context: Context, resolved: ResolvedDevicePolicy): BackgroundSnapshot {
        val packageName = context.packageName
        // getSystemService can return null for any of these managers; the reads below go through
        // ?. so a missing manager yields null, meaning unknown.
        val powerManager = context.getSystemService(PowerManager::class.java)
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val usageStats = context.getSystemService(UsageStatsManager::class.java)
        // Killer packages named by OEM guidance on active entries whose component is null are
        // added to the fixed query list; distinct removes duplicates before each package is
        // probed.
        val listed = resolved.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<OemBackgroundGuidance>()
            .flatMap { it.killerPackages }
        val queryPackages = (BackgroundOem.QUERY_PACKAGES + listed).distinct()
        // Only packages this app can see count as installed; see packageVisible.
        val installedKillers = queryPackages
            .filter { packageVisible(context.packageManager, it) }
            .toSet()

        // Each of these reads is wrapped so a failure gives null or false instead of aborting the
        // whole snapshot.
        val lastExit = runCatching { ProcessExitReport.lastUnexpected() }.getOrNull()
        val scanEnv = runCatching { ScanEnvironment.snapshot(context) }.getOrNull()
        // True only when the current threshold exceeds 120 000 ms; it gates scanPauseSuspect
        // below.
        val unresolvedStale = runCatching { ScanRuntime.health.currentThresholdMs > 120_000L }.getOrDefault(false)

        val maker = Build.MANUFACTURER.orEmpty()
        // Trimmed and lowercased with Locale.ROOT, so " Foo " becomes "foo" before it is looked up
        // in BackgroundOem.RESETS_AFTER_RESTART_MAKERS.
        val makerKey = maker.trim().lowercase(Locale.ROOT)

        // lastExitAgeMs is the current time minus the exit timestamp, clamped at 0: an exit
        // stamped 5 000 ms in the future gives 0, and no exit also gives 0. scanPauseSuspect is
        // carried over only while the threshold is stale.
        return BackgroundSnapshot(
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = maker,
            ignoringBatteryOptimizations = runCatching {
                // Null when the manager is missing or the call throws; evaluate compares with ==
                // false, so null never produces a finding.
                powerManager?.isIgnoringBatteryOptimizations(packageName)
            }.getOrNull(),
            backgroundRestricted = runCatching { activityManager?.isBackgroundRestricted() }.getOrNull(),
            standbyBucket = runCatching { usageStats?.appStandbyBucket }.getOrNull(),
            powerSaveMode = runCatching { powerManager?.isPowerSaveMode() }.getOrNull(),
            autoRevokeExempt = if (Build.VERSION.SDK_INT >= 30) {
                // A throwing call becomes null, which evaluate reads as unknown and reports
                // nothing.
                runCatching { context.packageManager.isAutoRevokeWhitelisted() }.getOrNull()
            } else {
                null // API 30+ only.
            },
            staminaMode = if (resolved.active.filter { it.component == null }.flatMap { it.effects }
                    .filterIsInstance<BackgroundCheck>()
                    .any { it.kind == BackgroundCheckKind.SONY_STAMINA }
            ) {
                // Probed only when an active entry with a null component carries the SONY_STAMINA
                // check; a missing setting reads as the default 0, which gives false.
                runCatching {
                    Settings.Secure.getInt(context.contentResolver, "somc.stamina_mode", 0) > 0
                }.getOrNull()
            } else {
                null // No STAMINA check active: do not probe.
            },
            installedKillerPackages = installedKillers,
            lastForegroundServiceFailure = lastFgsFailure,
            scanDeferredMs = ScanStartGate.shared.deferredMs(),
            romProperties = resolved.traits.runtime?.romProperties ?: emptyMap(),
            alwaysOnRole = runCatching { alwaysOnRole.invoke() }.getOrDefault(false),
            lastExitCause = lastExit?.cause?.name,
            lastExitText = lastExit?.userText(),
            lastExitDuringSession = lastExit?.sessionActive == true,
            lastExitAgeMs = lastExit?.let { System.currentTimeMillis() - it.timestampMs }?.coerceAtLeast(0L) ?: 0L,
            locationBlockedReason = scanEnv?.blockedReason,
            bluetoothCrashLoop = runCatching { BluetoothEpoch.core.crashLoopSuspected }.getOrDefault(false),
            scanPauseSuspect = if (unresolvedStale) lastScanSuspect else null,
            phoneUpdatedRecently = PhoneUpdateTracker.updatedRecently(context),
            restartedRecently = PhoneUpdateTracker.restartedRecently(context),
            incomingUi = incomingUiResult,
            popupPermissionGranted = if (BackgroundSwitches.miuiAppOpsProbe &&
                makerKey in BackgroundOem.RESETS_AFTER_RESTART_MAKERS
            ) {
                // Third-party settings interface, double-gated.
                MiuiAppOpsProbe.backgroundPopupGranted(context)
            } else {
                // Null means not probed; incomingPopupIssues treats only an explicit false as
                // degraded.
                null
            },
            bluetoothPackage = resolved.traits.runtime?.bluetoothPackageVersions?.keys?.firstOrNull()
                ?: "com.android.bluetooth",
        )
    }

    // A null entry and any validation other than the two listed are both labelled
    // upstream-documented.
    private fun validationLabel(entry: DevicePolicyEntry?): String = when (entry?.validation) {
        PolicyValidation.LOCALLY_REPRODUCED -> "locally reproduced"
        PolicyValidation.EXPERIMENTAL -> "experimental"
        else -> "upstream-documented"
    }

    // ---- Evaluation -----------------------------------------------------------------------

    internal fun evaluate(snapshot: BackgroundSnapshot, resolved: ResolvedDevicePolicy): List<ReliabilityIssue> {
        // Findings are appended in the order of the checks below; statusLine logs that order and
        // selectForCard keeps it within each severity.
        val issues = mutableListOf<ReliabilityIssue>()
        // Returns the first active entry carrying a BackgroundCheck of that kind; when none is
        // active the matching check is skipped, whatever the snapshot holds.
        fun entryFor(kind: BackgroundCheckKind) = resolved.active.firstOrNull { entry ->
            entry.effects.any { it is BackgroundCheck && it.kind == kind }
        }

        // Only an explicit true raises this finding; false or null gives none.
        entryFor(BackgroundCheckKind.BACKGROUND_RESTRICTED)?.let { entry ->
            if (snapshot.backgroundRestricted == true) {
                issues += ReliabilityIssue(
                    id = "background-restricted",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.ACTION_NEEDED,
                    title = "Background activity is restricted",
                    detail = "Android stops this app's work when it is not on screen, so calls and " +
                        "relaying stop when you leave it.",
                    steps = listOf(
                        "Settings > Apps > (this app) > Battery: choose Unrestricted " +
                            "(or turn off Background restriction).",
                    ),
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                )
            }
        }

        entryFor(BackgroundCheckKind.STANDBY_BUCKET)?.let { entry ->
            val bucket = snapshot.standbyBucket
            // Worked values: 30 gives no finding, 40 gives advisory, 45 gives action-needed, and
            // null (unreadable) gives no finding.
            if (bucket != null && bucket >= STANDBY_BUCKET_RARE) {
                issues += ReliabilityIssue(
                    id = "standby-bucket",
                    policyId = entry.id,
                    severity = if (bucket >= STANDBY_BUCKET_RESTRICTED) {
                        ReliabilitySeverity.ACTION_NEEDED
                    } else {
                        ReliabilitySeverity.ADVISORY
                    },
                    title = if (bucket >= STANDBY_BUCKET_RESTRICTED) {
                        "Android put this app in the restricted group"
                    } else {
                        "Android rarely lets this app run in the background"
                    },
                    detail = "App standby bucket $bucket. Opening the app moves it up; an unrestricted " +
                        "battery setting keeps it there.",
                    steps = listOf("Open the app before you need it, and set its battery use to Unrestricted."),
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                )
            }
        }

        // Needs both a recorded refusal and an active entry with a ForegroundServiceStartFallback
        // effect; if either is missing there is no finding.
        snapshot.lastForegroundServiceFailure?.let { reason ->
            resolved.active.firstOrNull { entry ->
                entry.effects.any { it is ForegroundServiceStartFallback }
            }?.let { entry ->
                issues += ReliabilityIssue(
                    id = "foreground-service-refused",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.ACTION_NEEDED,
                    title = "Android refused to keep the session running in the background",
                    detail = "Reason: $reason. Start calls and streams with the app on screen; " +
                        "allow unrestricted battery use.",
                    steps = listOf(
                        "Keep the app open when you start a call or stream.",
                        "Settings > Apps > (this app) > Battery: Unrestricted.",
                    ),
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                )
            }
        }

        // Only false raises it; true and null do not.
        entryFor(BackgroundCheckKind.BATTERY_OPTIMIZATION)?.let { entry ->
            if (snapshot.ignoringBatteryOptimizations == false) {
                // Doorways are ordered: the system prompt first, then the optimisation list, then
                // app details, and openSettings tries them in that order.
                issues += ReliabilityIssue(
                    id = "battery-optimization",
                    policyId = entry.id,
                    severity = if (snapshot.alwaysOnRole) {
                        // With an always-on role the same state becomes action-needed with
                        // stronger wording, and that role also counts as a trouble signal in
                        // selectForCard.
                        ReliabilitySeverity.ACTION_NEEDED
                    } else {
                        ReliabilitySeverity.ADVISORY
                    },
                    title = if (snapshot.alwaysOnRole) {
                        "Allow this app to keep running in the background"
                    } else {
                        "Battery optimisation is on for this app"
                    },
                    detail = if (snapshot.alwaysOnRole) {
                        "Relaying or background availability is on, but Android may still pause the app " +
                            "with the screen off, so calls and shared video can stop. It uses more battery " +
                            "while a call, a live video or a relay is on."
                    } else {
                        "With the screen off Android may delay or stop relaying and incoming calls."
                    },
                    steps = listOf(
                        "Tap the button and choose Allow in Android's prompt.",
                        "Or: battery optimisation list > All apps > (this app) > Don't optimise " +
                            "(or Unrestricted).",
                    ),
                    actions = listOf(
                        SettingsIntentSpec(
                            label = "Allow background running",
                            action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            withPackageUri = true,
                        ),
                        SettingsIntentSpec(
                            label = "Open battery optimisation",
                            action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                        ),
                        APP_DETAILS,
                    ),
                    validation = validationLabel(entry),
                )
            }
        }

        // Location and Bluetooth crash-loop findings land between battery optimisation and
        // unused-app restrictions in the output order.
        issues += scanEnvironmentIssues(snapshot, resolved)

        // autoRevokeExempt is null below SDK 30, so this finding appears only where the value
        // could be read as false.
        entryFor(BackgroundCheckKind.UNUSED_APP_RESTRICTIONS)?.let { entry ->
            if (snapshot.autoRevokeExempt == false) {
                issues += ReliabilityIssue(
                    id = "unused-app-restrictions",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.ADVISORY,
                    title = "Android may remove permissions if the app is unused",
                    detail = "After a few months without use, Nearby devices, camera and microphone " +
                        "permissions are removed, so the app could not answer when you need it off-grid.",
                    steps = listOf(
                        "Settings > Apps > (this app): turn off \"Pause app activity if unused\" " +
                            "(or \"Remove permissions if app isn't used\").",
                    ),
                    actions = listOfNotNull(
                        if (snapshot.sdkInt == Build.VERSION_CODES.R) {
                            // The direct page is offered only when the snapshot's SDK equals R
                            // (30); on any other version listOfNotNull drops this null, leaving
                            // app details alone.
                            SettingsIntentSpec(
                                label = "Open unused-app settings",
                                action = "android.intent.action.AUTO_REVOKE_PERMISSIONS",
                                withPackageUri = true,
                            )
                        } else {
                            null
                        },
                        APP_DETAILS,
                    ),
                    validation = validationLabel(entry),
                )
            }
        }

        // This finding is INFO, so it is logged but never reaches the card.
        entryFor(BackgroundCheckKind.POWER_SAVE_MODE)?.let { entry ->
            if (snapshot.powerSaveMode == true) {
                issues += ReliabilityIssue(
                    id = "power-save-mode",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.INFO,
                    title = "Battery Saver is on",
                    detail = "Battery Saver can delay background work while the screen is off.",
                    steps = listOf("Turn Battery Saver off during calls or relaying if they stop."),
                    actions = listOf(
                        SettingsIntentSpec("Open Battery Saver", "android.settings.BATTERY_SAVER_SETTINGS"),
                    ),
                    validation = validationLabel(entry),
                )
            }
        }

        // staminaMode is non-null only when the snapshot probed it, which needs the same check to
        // be active; otherwise nothing is reported.
        entryFor(BackgroundCheckKind.SONY_STAMINA)?.let { entry ->
            if (snapshot.staminaMode == true) {
                issues += ReliabilityIssue(
                    id = "sony-stamina",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.ADVISORY,
                    title = "STAMINA mode is on",
                    detail = "Sony STAMINA mode limits background apps.",
                    steps = listOf("Settings > Battery > STAMINA mode: turn it off, or except this app."),
                    actions = listOf(
                        SettingsIntentSpec("Open Battery Saver", "android.settings.BATTERY_SAVER_SETTINGS"),
                        APP_DETAILS,
                    ),
                    validation = validationLabel(entry),
                )
            }
        }

        // Needs a positive deferral and an active LeScanStartBudget entry. The wait is rounded up
        // to whole seconds: 1 ms gives 1 s, 1 000 ms gives 1 s, 1 500 ms gives 2 s.
        if (snapshot.scanDeferredMs > 0L) {
            resolved.active.firstOrNull { entry ->
                entry.effects.any { it is LeScanStartBudget }
            }?.let { entry ->
                issues += ReliabilityIssue(
                    id = "scan-quota-deferred",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.INFO,
                    title = "Bluetooth search is waiting",
                    detail = "Android allows 5 Bluetooth searches per 30 s per app; the next search " +
                        "starts in ${(snapshot.scanDeferredMs + 999L) / 1000L} s.",
                    steps = listOf("Wait a moment; the search resumes by itself."),
                    actions = emptyList(),
                    validation = validationLabel(entry),
                )
            }
        }

        // --- OEM guidance: device rules first, the marker family second, generic last.
        val deviceRules = resolved.active.filter { entry ->
            entry.effects.any { it is OemBackgroundGuidance }
        }
        // Active entries with OEM guidance take precedence; only when there are none does
        // markerOemEntry infer one from the installed killer packages, which yields at most one
        // rule.
        val oemRules = deviceRules.ifEmpty { listOfNotNull(markerOemEntry(snapshot, resolved)) }
        for (entry in oemRules) {
            // Only the first OemBackgroundGuidance effect of an entry is used.
            val guidance = entry.effects.filterIsInstance<OemBackgroundGuidance>().first()
            // A killer counts for this vendor if the guidance lists its package, or if it blocks
            // apps, is verified and shares the guidance's vendor key as its family.
            val installed = BackgroundOem.installed(snapshot.installedKillerPackages)
                .filter { killer ->
                    killer.packageName in guidance.killerPackages ||
                        (killer.blocksApps && killer.verified && killer.familyKey == guidance.vendorKey)
                }
            val installedNames = installed.map { it.packageName }
            // A variant found for this vendor, SDK and ROM properties replaces the steps and the
            // covered-OS text below; without one the guidance's own values are used.
            val variant = BackgroundOem.variantFor(
                guidance.vendorKey, snapshot.sdkInt, snapshot.romProperties,
            )
            // Chooses which source wording goes into the detail, judged only by the entry's first
            // source reference.
            val community = entry.sources.firstOrNull()?.reference?.contains("dont-kill-my-app") == true
            // One finding per rule, with id oem-<vendorKey>; action-needed when a matching killer
            // is installed, advisory otherwise.
            issues += ReliabilityIssue(
                id = "oem-${guidance.vendorKey}",
                policyId = entry.id,
                severity = if (installedNames.isNotEmpty()) {
                    ReliabilitySeverity.ACTION_NEEDED
                } else {
                    ReliabilitySeverity.ADVISORY
                },
                title = "${guidance.vendor} phones can stop background apps",
                detail = buildString {
                    if (installedNames.isNotEmpty()) {
                        // Installed killer names lead the detail; the general sentence always
                        // follows.
                        append("Installed background killer: ${installedNames.joinToString()}. ")
                    }
                    append(
                        "These ${guidance.vendor} settings usually keep calls and relaying alive with " +
                            "the screen off (${if (community) "Don't Kill My App" else "the maker's support page and community guides"}; " +
                            "written for ${variant?.osCovered ?: guidance.osCovered}; menu names vary by version).",
                    )
                    if (variant?.label?.startsWith("HyperOS") == true) {
                        append(" This phone looks like HyperOS.")
                    }
                },
                steps = variant?.steps ?: guidance.steps,
                actions = guidance.settings + APP_DETAILS,
                validation = validationLabel(entry),
            )
        }
        // Generic maker guidance appears only when no OEM rule applied and the
        // battery-optimisation check is active; it is INFO, so it never reaches the card.
        if (oemRules.isEmpty() && entryFor(BackgroundCheckKind.BATTERY_OPTIMIZATION) != null) {
            issues += ReliabilityIssue(
                id = "oem-generic",
                policyId = BackgroundPolicy.BATTERY_OPTIMIZATION.id,
                severity = ReliabilitySeverity.INFO,
                title = "Phone-maker battery settings",
                detail = "Some phone makers add their own app killers. If calls or relaying stop with " +
                    "the screen off, check these settings.",
                steps = BackgroundPolicy.GENERIC_STEPS,
                actions = listOf(APP_DETAILS),
                validation = "upstream-documented",
            )
        }
        // Killer packages the OEM guidance above does not already cover, one finding each.
        issues += killerPackageIssues(snapshot, resolved, oemRules)
        // Each of these helpers returns an empty list when its guidance entry is inactive or its
        // signal is absent.
        issues += exitIssues(snapshot, resolved)
        issues += scanPauseIssues(snapshot, resolved)
        issues += updateAndBluetoothAppIssues(snapshot, resolved)
        issues += incomingPopupIssues(snapshot, resolved)
        return issues
    }

    // Searches active entries only, by ReliabilityGuidance topic; the first match wins.
    private fun guidanceEntry(traits: ResolvedDevicePolicy, topic: GuidanceTopic): DevicePolicyEntry? =
        traits.active.firstOrNull { entry ->
            entry.effects.any { it is ReliabilityGuidance && it.topic == topic }
        }

    /** True unless the policy id is switched off (disabled or turned off by the device traits). */
    private fun enabled(traits: ResolvedDevicePolicy, policyId: String): Boolean {
        // Explicitly disabled ids and those the device traits switch off are merged before
        // ScanPolicy.isOff decides.
        val switchedOff = (traits.disabled + traits.traits.policyOff)
        return !ScanPolicy.isOff(policyId, switchedOff)
    }

    /** The OEM entry for the family the installed killer packages point to, if it is enabled. */
    private fun markerOemEntry(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): DevicePolicyEntry? {
        // Each step can end with null: no family recognised from the packages, no entry with id
        // bg-oem-<family>, or that entry switched off. Example: family x looks up bg-oem-x.
        val family = BackgroundOem.familyFromPackages(snapshot.installedKillerPackages) ?: return null
        // Looks in BackgroundPolicy.entries rather than in the active list, so the entry applies
        // even when the resolver did not activate it, unless enabled reports it off.
        val entry = BackgroundPolicy.entries.firstOrNull { it.id == "bg-oem-$family" } ?: return null
        return entry.takeIf { enabled(traits, it.id) }
    }

    private fun scanEnvironmentIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): List<ReliabilityIssue> {
        // Location findings also need ScanEnvironment.guidanceActive to accept this SDK and the
        // switched-off ids.
        val issues = mutableListOf<ReliabilityIssue>()

        // Location permission or Location switch blocking the Bluetooth search.
        snapshot.locationBlockedReason?.let { reason ->
            if (ScanEnvironment.guidanceActive(snapshot.sdkInt, traits.disabled + traits.traits.policyOff)) {
                // fine_location_not_granted selects the permission finding; any other non-null
                // reason is treated as Location switched off. Both use the same policy id.
                issues += if (reason == "fine_location_not_granted") {
                    ReliabilityIssue(
                        id = "location-permission",
                        policyId = "android10-11-location-switch-scan-gate",
                        severity = ReliabilitySeverity.ACTION_NEEDED,
                        title = "Allow location permission so Android lets this phone find nearby phones",
                        detail = "On Android 10 and 11 Bluetooth search needs the location permission. " +
                            "This app does not read or store where you are.",
                        steps = listOf("Settings > Apps > (this app) > Permissions > Location: allow."),
                        actions = listOf(APP_DETAILS),
                        validation = "upstream-documented",
                    )
                } else {
                    ReliabilityIssue(
                        id = "location-off",
                        policyId = "android10-11-location-switch-scan-gate",
                        severity = ReliabilitySeverity.ACTION_NEEDED,
                        title = "Turn on Location so Android lets this phone find nearby phones",
                        detail = "On Android 10 and 11 the Location switch also controls Bluetooth " +
                            "search; with it off no nearby phone is found. This app does not read or " +
                            "store where you are.",
                        steps = listOf("Settings > Location: turn it on."),
                        actions = listOf(
                            SettingsIntentSpec("Open Location settings", "android.settings.LOCATION_SOURCE_SETTINGS"),
                            APP_DETAILS,
                        ),
                        validation = "upstream-documented",
                    )
                }
            }
        }

        // Bluetooth crash loop: only a suspicion, phrased as one.
        if (snapshot.bluetoothCrashLoop && enabled(traits, "bluetooth-process-restart-recovery")) {
            // Needs both the crash-loop flag and the bluetooth-process-restart-recovery policy
            // left enabled.
            issues += ReliabilityIssue(
                id = "bluetooth-crash-loop",
                policyId = "bluetooth-process-restart-recovery",
                severity = ReliabilitySeverity.ADVISORY,
                title = "Bluetooth keeps restarting on this phone",
                detail = "Android's Bluetooth service stopped and started again several times in a " +
                    "short while, so connections drop. Switching Bluetooth off and on, or restarting " +
                    "the phone, usually settles it.",
                steps = listOf(
                    "Open Bluetooth settings, switch Bluetooth off, wait a few seconds and switch it on.",
                    "If it comes back, restart the phone.",
                ),
                actions = listOf(
                    SettingsIntentSpec("Open Bluetooth settings", Settings.ACTION_BLUETOOTH_SETTINGS),
                ),
                validation = "upstream-documented",
            )
        }
        return issues
    }

    private fun killerPackageIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
        guidedRules: List<DevicePolicyEntry>,
    ): List<ReliabilityIssue> {
        // Without active KILLER_PACKAGE_SCAN guidance there are no per-package findings at all.
        val entry = guidanceEntry(traits, GuidanceTopic.KILLER_PACKAGE_SCAN) ?: return emptyList()
        // Packages listed by an applied OEM rule get no second finding here; a killer matched to
        // that rule only by family is not in this set and still gets its own.
        val guided = guidedRules.flatMap { it.effects }.filterIsInstance<OemBackgroundGuidance>()
            .flatMap { it.killerPackages }.toSet()
        // Only killers that block apps are reported; verified ones are action-needed, unverified
        // ones advisory with an added hint sentence.
        return BackgroundOem.installed(snapshot.installedKillerPackages)
            .filter { it.blocksApps && it.packageName !in guided }
            .map { killer ->
                ReliabilityIssue(
                    id = "killer-${killer.packageName}",
                    policyId = entry.id,
                    severity = if (killer.verified) ReliabilitySeverity.ACTION_NEEDED else ReliabilitySeverity.ADVISORY,
                    title = "${killer.label} is installed",
                    detail = "This phone's ${killer.label} closes background apps that are not on its " +
                        "list, so calls and relaying can stop with the screen off." +
                        if (killer.verified) "" else
                            " (The package name is not confirmed by a source, so this is only a hint.)",
                    steps = killer.steps.ifEmpty { BackgroundPolicy.GENERIC_STEPS },
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                )
            }
    }

    private fun exitIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): List<ReliabilityIssue> {
        // All four guards must pass: a cause, a text, an age of at most RECENT_EXIT_MS and an
        // active PROCESS_EXIT entry.
        val causeName = snapshot.lastExitCause ?: return emptyList()
        val text = snapshot.lastExitText ?: return emptyList()
        // An age of exactly 259 200 000 ms still counts; one millisecond more does not.
        if (snapshot.lastExitAgeMs > RECENT_EXIT_MS) return emptyList()
        val entry = guidanceEntry(traits, GuidanceTopic.PROCESS_EXIT) ?: return emptyList()
        // Three cases are reported: a system cause (policy or memory), a user stop during a
        // session, and an app fault. The when blocks test them in that order, so a system cause
        // never gets the mid-session wording.
        val system = causeName == "SYSTEM_POLICY" || causeName == "MEMORY_OR_RESOURCES"
        val mid = causeName == "USER" && snapshot.lastExitDuringSession
        val appFault = causeName == "APP_FAULT"
        if (!system && !mid && !appFault) return emptyList() // Other exits: no finding.
        return listOf(
            ReliabilityIssue(
                id = "last-exit",
                policyId = entry.id,
                severity = if (system) ReliabilitySeverity.ADVISORY else ReliabilitySeverity.INFO,
                title = when {
                    system -> "Android stopped the app earlier"
                    mid -> "The app was stopped while a call or stream was running"
                    else -> "The app stopped unexpectedly earlier"
                },
                detail = when {
                    // Only system exits add steps and an app-details doorway; the other two cases
                    // are INFO with no actions.
                    system -> "$text If this keeps happening, the battery settings for this app and for " +
                        "your phone maker can prevent it."
                    // For an app fault the recorded text is replaced by a fixed sentence.
                    appFault -> "The app stopped unexpectedly earlier."
                    else -> text
                },
                steps = if (system) {
                    listOf(
                        "Settings > Apps > (this app) > Battery: Unrestricted.",
                        "See the phone-maker steps below.",
                    )
                } else {
                    emptyList()
                },
                actions = if (system) listOf(APP_DETAILS) else emptyList(),
                validation = validationLabel(entry),
            ),
        )
    }

    private fun scanPauseIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): List<ReliabilityIssue> {
        // The suspect exists only while the scan threshold was stale at snapshot time; labels
        // other than the two below give nothing.
        val suspect = snapshot.scanPauseSuspect ?: return emptyList()
        val entry = guidanceEntry(traits, GuidanceTopic.SCAN_PAUSED_BY_MAKER) ?: return emptyList()
        return when (suspect) {
            ScanSuspect.OEM_PAUSE.label -> listOf(
                ReliabilityIssue(
                    id = "scan-paused-by-maker",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.ADVISORY,
                    title = "Your phone's battery manager may be pausing Bluetooth search",
                    detail = "With the screen off, no nearby phone has been found for a while although " +
                        "one was expected. Some phone makers pause Bluetooth search for background " +
                        "apps; the settings listed for your phone usually stop that.",
                    steps = listOf("Follow the steps for your phone maker below, then try again with the screen off."),
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                ),
            )
            ScanSuspect.DOZE.label -> listOf(
                ReliabilityIssue(
                    id = "scan-paused-by-doze",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.INFO,
                    title = "The phone was resting, so Bluetooth search paused",
                    detail = "Android pauses background searching while the phone is idle. It resumes " +
                        "when the phone wakes up.",
                    steps = emptyList(),
                    actions = emptyList(),
                    validation = validationLabel(entry),
                ),
            )
            else -> emptyList()
        }
    }

    private fun updateAndBluetoothAppIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): List<ReliabilityIssue> {
        val issues = mutableListOf<ReliabilityIssue>()
        // A restart only matters on makers known to reset settings after one.
        val maker = snapshot.manufacturer.trim().lowercase(Locale.ROOT)
        // restartMatters gates every restart-based signal in this function; a recent update counts
        // on any maker.
        val restartMatters = maker in BackgroundOem.RESETS_AFTER_RESTART_MAKERS

        // When both an update and a restart apply, the title and detail describe the update.
        guidanceEntry(traits, GuidanceTopic.PHONE_UPDATED)?.let { entry ->
            if (snapshot.phoneUpdatedRecently || (restartMatters && snapshot.restartedRecently)) {
                issues += ReliabilityIssue(
                    id = "phone-updated",
                    policyId = entry.id,
                    severity = ReliabilitySeverity.INFO,
                    title = if (snapshot.phoneUpdatedRecently) "Your phone was updated" else "Your phone restarted",
                    detail = "Battery settings can go back to their defaults after " +
                        "${if (snapshot.phoneUpdatedRecently) "a phone update" else "a restart on this phone maker"}. " +
                        "It is worth a quick look that this app and the Bluetooth app are still set to " +
                        "run in the background.",
                    steps = listOf("Check this app's battery setting and the steps for your phone maker."),
                    actions = listOf(APP_DETAILS),
                    validation = validationLabel(entry),
                )
            }
        }

        // Emitted whenever its guidance entry is active; the signals only choose advisory over
        // INFO, so without one it stays off the card.
        guidanceEntry(traits, GuidanceTopic.SYSTEM_BLUETOOTH_APP)?.let { entry ->
            // Advisory when another signal makes it relevant, info otherwise.
            val worthShowing = snapshot.alwaysOnRole || snapshot.phoneUpdatedRecently ||
                (restartMatters && snapshot.restartedRecently)
            // Its first doorway points the package URI at snapshot.bluetoothPackage instead of
            // this app.
            issues += ReliabilityIssue(
                id = "system-bluetooth-app",
                policyId = entry.id,
                severity = if (worthShowing) ReliabilitySeverity.ADVISORY else ReliabilitySeverity.INFO,
                title = "Android's Bluetooth app has its own battery setting",
                detail = "On newer Android versions the system Bluetooth app can be limited too. If " +
                    "connections drop with the screen off although this app is unrestricted, check it " +
                    "as well. This comes from community guides (AndroidAPS, xDrip+), not from Google, " +
                    "and this app cannot read or change that setting.",
                steps = buildList {
                    add("Settings > Apps > (menu) Show system apps > Bluetooth (and Legacy Bluetooth " +
                        "if listed) > Battery > Unrestricted.")
                    // The step list grows by condition: SDK 35 and above adds one step, a maker in
                    // RESETS_AFTER_RESTART_MAKERS adds another.
                    if (snapshot.sdkInt >= 35) {
                        add("On Android 15 and newer, open Allow background usage first, then choose " +
                            "Unrestricted.")
                    }
                    if (restartMatters) {
                        add("Xiaomi phones may switch it back after a restart; look again after restarting.")
                    }
                },
                actions = listOf(
                    // The Bluetooth app's own application-details page.
                    SettingsIntentSpec(
                        label = "Open the Bluetooth app's settings",
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        withPackageUri = true,
                        targetPackage = snapshot.bluetoothPackage,
                    ),
                    SettingsIntentSpec("Open all apps", Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
                ),
                validation = validationLabel(entry),
            )
        }
        return issues
    }

    private fun incomingPopupIssues(
        snapshot: BackgroundSnapshot,
        traits: ResolvedDevicePolicy,
    ): List<ReliabilityIssue> {
        // Always one finding while the entry is active; only an explicit false from the pop-up
        // probe or a heads-up-only incoming call makes it advisory, so a null probe leaves it
        // INFO.
        val entry = guidanceEntry(traits, GuidanceTopic.INCOMING_CALL_POPUP) ?: return emptyList()
        val degraded = snapshot.popupPermissionGranted == false || snapshot.incomingUi == "heads_up_only"
        return listOf(
            ReliabilityIssue(
                id = "incoming-call-popup",
                policyId = entry.id,
                severity = if (degraded) ReliabilitySeverity.ADVISORY else ReliabilitySeverity.INFO,
                title = if (degraded) {
                    "An incoming call did not open the call screen"
                } else {
                    "Incoming calls may only show as a notification"
                },
                detail = "On this phone maker's software the call screen can be blocked while the app " +
                    "is in the background unless the pop-up permission is allowed. Answering from the " +
                    "notification still works.",
                steps = listOf(
                    "Open the app settings and look under Permissions (or Other permissions) for " +
                        "Display pop-up windows while running in the background and Show on lock " +
                        "screen: allow them.",
                    "Redmi phones may also need Display over other apps.",
                ),
                actions = listOf(APP_DETAILS),
                validation = validationLabel(entry),
            ),
        )
    }

    // ---- Consumers: the manual battery-exemption card -------------------------------------

    /**
     * The findings reduced to what the card can show: battery optimisation as the dedicated
     * exemption entry, every other selected finding with its detail, steps and first doorway.
     */
    internal fun cardIssues(context: Context, status: BackgroundReliabilityStatus = status(context)): List<ReliabilityCardIssue> =
        selectForCard(status).mapNotNull { issue ->
            if (issue.id == "battery-optimization") {
                // The battery finding is replaced by the card's dedicated exemption entry; any
                // null result from this lambda is dropped by mapNotNull.
                batteryExemptionIssue(context)
            } else {
                // Guidance is the detail followed by each step as a dash line: detail D with steps
                // a and b gives "D", "- a", "- b" on three lines.
                ReliabilityCardIssue(
                    title = issue.title,
                    guidance = (listOf(issue.detail) + issue.steps.map { "- $it" }).joinToString("\n"),
                    settingsIntent = firstStandardIntent(context, issue),
                )
            }
        }

    /**
     * The card's selection: vendor and Bluetooth-app findings show only when a trouble signal
     * or an action-needed finding exists. INFO findings never reach the card.
     */
    internal fun selectForCard(status: BackgroundReliabilityStatus): List<ReliabilityIssue> {
        val snapshot = status.snapshot
        // Trouble signals: an always-on role, a last exit caused by system policy or memory, an
        // OEM scan pause, a heads-up-only incoming call, or a recent update.
        val batteryMatters = snapshot.alwaysOnRole ||
            snapshot.lastExitCause in setOf("SYSTEM_POLICY", "MEMORY_OR_RESOURCES") ||
            snapshot.scanPauseSuspect == ScanSuspect.OEM_PAUSE.label ||
            snapshot.incomingUi == "heads_up_only" ||
            snapshot.phoneUpdatedRecently
        // Any action-needed finding also unlocks vendor findings, including an oem- finding that
        // is itself action-needed.
        val showVendor = batteryMatters ||
            status.issues.any { it.severity == ReliabilitySeverity.ACTION_NEEDED }
        // INFO is dropped first, then vendor and Bluetooth-app findings when not unlocked;
        // sortedBy is stable, so severities follow ReliabilitySeverity's declaration order and
        // equal severities keep evaluate's order.
        return status.issues
            .filter { it.severity != ReliabilitySeverity.INFO }
            .filterNot { !showVendor && (it.id.startsWith("oem-") || it.id == "system-bluetooth-app") }
            .sortedBy { it.severity.ordinal }
    }

    private fun firstStandardIntent(context: Context, issue: ReliabilityIssue): Intent? {
        for (spec in issue.actions) {
            // Only action-style doorways qualify: a spec naming a class or a package is skipped,
            // and one whose intent cannot be built is passed over.
            if (spec.className == null && spec.packageName == null) {
                return intentFor(context, spec) ?: continue
            }
        }
        // With no usable doorway the card falls back to the app-details page.
        return intentFor(context, APP_DETAILS)
    }

    // ---- Settings doorways ----------------------------------------------------------------

    /** The app's own application-details page; the fallback doorway for every finding. */
    private val APP_DETAILS = SettingsIntentSpec(
        label = "Open app settings",
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        withPackageUri = true,
    )

    /**
     * Builds the intent for one doorway without launching it. Null when the spec has neither
     * a component nor an action, or when building it fails.
     */
    fun intentFor(context: Context, spec: SettingsIntentSpec): Intent? = runCatching {
        // An explicit component needs both names; with only one, the action branch is used, where
        // a package name restricts the intent to that package. With neither an action nor both
        // names, the return exits intentFor with null.
        val intent = when {
            spec.className != null && spec.packageName != null ->
                Intent().setClassName(spec.packageName, spec.className)
            spec.action != null -> Intent(spec.action).also { built ->
                spec.packageName?.let { built.setPackage(it) }
            }
            else -> return null
        }
        // Integer extras are copied onto the intent as given.
        spec.intExtras.forEach { (key, value) -> intent.putExtra(key, value) }
        // The data URI has the form package:<name>, for example package:com.android.bluetooth for
        // the Bluetooth-app doorway.
        if (spec.withPackageUri) {
            // A spec may name another package; otherwise the app's own.
            intent.data = Uri.fromParts("package", spec.targetPackage ?: context.packageName, null)
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception while building makes getOrNull return null for the whole call.
        intent
    }.getOrNull()

    /** Opens the first doorway that answers, ending with the app-details page. */
    fun openSettings(context: Context, issue: ReliabilityIssue): Boolean {
        // APP_DETAILS is appended as the last resort even when the issue already lists it, so it
        // can be tried twice.
        for (spec in issue.actions + APP_DETAILS) {
            // The explanation runs before the doorway is built, so it appears whether or not that
            // page then opens.
            if (spec.action == Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) {
                FlavourBattery.explain(context)
            }
            // A spec that yields no intent is skipped without a launch attempt.
            val intent = intentFor(context, spec) ?: continue
            // Not reachable or not allowed: try the next doorway instead of crashing.
            val opened = try {
                context.startActivity(intent)
                true
            } catch (_: ActivityNotFoundException) {
                // ActivityNotFoundException and SecurityException are themselves
                // RuntimeExceptions; all three branches end the same way, with this doorway
                // counted as not opened.
                false
            } catch (_: SecurityException) {
                false
            } catch (_: RuntimeException) {
                false
            }
            // The first successful start ends the loop; false is returned only after every doorway
            // has failed.
            if (opened) return true
        }
        return false
    }

    /** True when the package is installed and visible to this app. */
    internal fun packageVisible(packageManager: PackageManager, packageName: String): Boolean =
        runCatching {
            // getPackageInfo throws when the package is missing or hidden from this app, and
            // runCatching turns that into false.
            packageManager.getPackageInfo(packageName, 0)
            true
        }.getOrDefault(false)
}
