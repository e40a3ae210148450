/*
 * Builds a fixed catalogue of memory and thermal device policies as plain data. Each entry bundles
 * a matcher, the effect objects that carry its numbers, a prose decision and the citations behind
 * it. Citations used by more than one entry are built once as private values and reused; one-off
 * citations are written inline in the entry that needs them. Entries are written through two
 * private functions that reuse the model types' names, so the catalogue can use its own parameter
 * words, which those functions pass on to the real constructors. Nothing here reads the device:
 * runtime checks such as the low-RAM flag or a NaN headroom appear only in the prose fields.
 */
package com.example.bluetoothtest

/**
 * Memory and thermal policy entries.
 *
 * The first four entries are universal: the thermal status workload ladder
 * (90% at MODERATE, 80% at SEVERE, stop at CRITICAL and worse), a smaller
 * sender queue on low-RAM devices, the onTrimMemory release and the bounded
 * control queues. The status values are the platform's ADPF ladder, so the
 * ladder is the same on every SoC family while the thresholds that produce
 * each status are vendor-defined.
 *
 * The last three entries are Experimental proposals, each behind a DEBUG
 * switch that defaults off:
 *
 * - Reacting to ADPF getThermalHeadroom forecast values, sampled by
 *   ThermalHeadroomSampler.
 *
 * - A faster software-encoder preset while the phone is hot.
 *
 * - Battery temperature as the thermal signal where headroom has no skin
 *   thresholds, detected at runtime instead of from a SoC family.
 */
object MemoryThermalEntries {
    /**
     * Kept as a constant because two citations point at this page: ADPF_STATUSES and the inline
     * source in the battery-temperature fallback entry, which quotes a different passage. Being
     * const, it can be used from anywhere in the object regardless of declaration order.
     */
    private const val ADPF_PAGE =
        "https://developer.android.com/games/optimize/adpf/thermal"

    /**
     * One review stamp shared by all seven entries through reviewedAt, so changing it here
     * re-dates every entry at once. An entry reviewed on its own would need a separate value.
     */
    private const val REVIEWED = "2026-10-10"

    /**
     * This matcher and every PolicySource below it must stay above entries. The object initialises
     * its non-constant properties in declaration order, so a list built first would pick up null
     * for any such value declared after it. The four entries meant for every device share this one
     * argument-less matcher, while the three proposals each build their own with an sdkMin floor.
     */
    private val ALL = DeviceMatcher()

    /**
     * Cited by three entries: the status ladder, the headroom forecast and the native speed floor.
     * Its claim text names HEADROOM_CALLS, so renaming that value means editing this string too.
     * The forecast entry's 0.85/0.95/1.0 cut-offs are read against the 0.0 to 1.0 scale quoted
     * here, where 1.0 lands on SEVERE.
     */
    private val ADPF_STATUSES = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = ADPF_PAGE,
        claim = "Statuses: LIGHT/MODERATE are 'some throttling, no significant performance " +
            "impact'; SEVERE, CRITICAL, EMERGENCY, SHUTDOWN 'significant throttling that " +
            "impacts performance'. getThermalHeadroom: 0.0 no throttling to 1.0 " +
            "THERMAL_STATUS_SEVERE; the forecast is 'less accurate than using the current " +
            "thermal status'. The page says NaN means the API is unsupported or was called " +
            "more than once per 10 s; AOSP's client limit is 500 ms (see HEADROOM_CALLS)",
    )

    /**
     * Cited by the forecast and the battery-temperature fallback. The 500 ms floor quoted here
     * bounds the sampler cadence in the forecast decision. A call every 2 s is four times that
     * floor, so a NaN should not come from calling too soon. That matters because the fallback
     * reads repeated NaN as missing skin thresholds.
     */
    private val HEADROOM_CALLS = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://android.googlesource.com/platform/frameworks/base/+/refs/heads/main/core/java/android/os/PowerManager.java",
        claim = "getThermalHeadroom: MINIMUM_HEADROOM_TIME_MILLIS = 500, a call sooner than " +
            "that returns NaN; 'no benefit to calling more frequently than about once per " +
            "second'. Forecast range 0..60 s",
    )

    /**
     * Also cited by the forecast and the fallback, and its numbers explain the forecast's retest
     * note. The watcher needs at least 3 samples taken once per second and keeps them only while
     * calls arrive within 10000 ms. A call every 2 s therefore keeps the history alive, while one
     * every 10 s sits at the threshold's edge and gets only the current value.
     */
    private val HEADROOM_SERVER = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://android.googlesource.com/platform/frameworks/base/+/refs/tags/android-13.0.0_r1/services/core/java/com/android/server/power/ThermalManagerService.java",
        claim = "TemperatureWatcher: samples skin temperature once per second only while " +
            "forecast calls arrive within INACTIVITY_THRESHOLD_MILLIS (10000), otherwise " +
            "clears all samples; MINIMUM_SAMPLE_COUNT = 3 (fewer returns the current " +
            "normalised value); NaN when no TYPE_SKIN SEVERE threshold exists ('No " +
            "temperature thresholds found')",
    )

    /**
     * Cited only by the status ladder. It backs that entry's point that the status ladder is the
     * same on every device, while the temperature behind each status is set by the vendor.
     */
    private val HAL_SEVERITY = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://android.googlesource.com/platform/hardware/interfaces/+/refs/heads/android14-release/thermal/aidl/android/hardware/thermal/ThrottlingSeverity.aidl",
        claim = "The statuses come from the vendor thermal HAL: SEVERE is 'UX is largely " +
            "impacted. Similar to 1.0 throttlingThreshold', CRITICAL 'Platform has done " +
            "everything to reduce power'. Thresholds are vendor-defined, so the same status " +
            "means different temperatures on different SoC families",
    )

    /**
     * Cited by the ladder and the forecast. The API levels it quotes are the matcher floors:
     * sdkMin = 30 on the forecast entry for getThermalHeadroom(int), and sdkMin = 29 on the
     * speed-floor and battery-fallback entries for the status listener and current status.
     */
    private val POWER_MANAGER = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/os/PowerManager#getThermalHeadroom(int)",
        claim = "getThermalHeadroom(int) is API 30+; addThermalStatusListener and " +
            "getCurrentThermalStatus are API 29+",
    )

    /**
     * Cited only by the low-RAM sender queue entry. The flag it describes is checked at runtime,
     * which is why that entry takes the shared matcher rather than a device filter.
     */
    private val LOW_RAM = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/app/ActivityManager#isLowRamDevice()",
        claim = "isLowRamDevice(): true on devices configured as low-RAM (Android Go edition " +
            "builds); API 19+",
    )

    /**
     * Cited only by the trim-memory entry. That is the one entry whose sourceStatus is OFFICIAL;
     * every other entry is PARTIAL.
     */
    private val MEMORY_GUIDE = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/topic/performance/memory#release",
        claim = "onTrimMemory: RUNNING_LOW/RUNNING_CRITICAL mean the app is running and the " +
            "system is short of memory; UI_HIDDEN and BACKGROUND/MODERATE/COMPLETE mean the " +
            "UI is hidden or the process is cached; release resources that can be rebuilt",
    )

    /**
     * Cited only by the bounded control queues entry. The false return from offer() quoted here is
     * the refusal that entry's decision says is logged.
     */
    private val BLOCKING_QUEUE = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/java/util/concurrent/LinkedBlockingQueue#LinkedBlockingQueue(int)",
        claim = "A capacity bounds the queue; offer() returns false when it is full instead " +
            "of growing without limit",
    )

    /**
     * Cited only by the battery-temperature fallback. Because the extra is in tenths of a degree,
     * the fallback's 40/43/46 degree thresholds correspond to raw readings of 400, 430 and 460.
     * For example, a raw 415 is 41.5 degrees: above LIGHT but below MODERATE.
     */
    private val BATTERY = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/os/BatteryManager#EXTRA_TEMPERATURE",
        claim = "ACTION_BATTERY_CHANGED carries the battery temperature in tenths of a " +
            "degree Celsius (API 5+)",
    )

    /**
     * Evidence line shared by the status ladder, the speed floor and, as the first of two lines,
     * the forecast. Benchmark profiles turn thermal reduction off, so no recorded run reached
     * these thermal paths.
     */
    private const val NO_RUN =
        "none: no benchmark run has exercised this phone-side condition; benchmark " +
            "profiles set thermal_reduction=false"

    /**
     * The only public member, holding seven entries. The first four leave experimental false with
     * validation UPSTREAM_DOCUMENTED; the last three set experimental = true with validation
     * EXPERIMENTAL. These two fields are set separately, so they must change together. Each
     * DevicePolicyEntry(...) call resolves to the object's private function of that name, not the
     * class constructor. That function names the class by its full package path so it does not
     * call itself. Some numbers appear twice, in an effect object and in the prose decision
     * (90/80, 8/10, queue sizes), and must be edited together.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        DevicePolicyEntry(
            id = "thermal-status-ladder",
            title = "Thermal status workload ladder",
            match = ALL,
            workloads = listOf(
                ThermalWorkloadLadder(moderatePercent = 90, severePercent = 80),
            ),
            decision = "With automatic cooling on, limit FPS and bitrate to 90% at MODERATE " +
                "and 80% at SEVERE; stop streaming at CRITICAL or higher. Applies to every " +
                "SoC family because the status is the platform's own ADPF signal; the thermal " +
                "HAL defines when each status is reached.",
            sources = listOf(ADPF_STATUSES, HAL_SEVERITY, POWER_MANAGER),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(NO_RUN),
            confidence = PolicyConfidence.MEDIUM,
            reviewedAt = REVIEWED,
            previousBehaviour = "ThermalGuardPolicy and MainActivity thermalStatusListener " +
                "(kept; the 90/80% steps are our values)",
            debugFlags = listOf(
                "Settings automatic-cooling switch; DEBUG test_thermal_reduction=false (benchmark profiles)",
            ),
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            revertBehaviour = "No reduction (the selected FPS and bitrate run unchanged); " +
                "the CRITICAL stop still applies",
            notes = "Statuses and their meaning are official; the percentages are ours and " +
                "were never measured on a throttled phone. The CRITICAL stop is not switched " +
                "by this entry (platform safety).",
        ),
        DevicePolicyEntry(
            id = "low-ram-sender-queue",
            title = "Smaller stream sender queue on low-RAM devices",
            match = ALL,
            workloads = listOf(SenderQueueByteLimit(lowRamBytes = LOW_RAM_LIMIT_BYTES)),
            decision = "When ActivityManager.isLowRamDevice() is true (Android Go and similar), " +
                "a viewer whose queue passes 4 MiB is released to reconnect, instead of 8 MiB. " +
                "The matcher cannot see RAM class, so the entry is universal and the effect " +
                "applies only where the runtime flag is true.",
            sources = listOf(LOW_RAM),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(
                "none: no owned phone reports isLowRamDevice=true; " +
                    "MemoryThermalPolicyTest covers the selection",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedAt = REVIEWED,
            previousBehaviour = "BluetoothVideoSender MAX_QUEUED_BYTES (8 MiB) memory-safety release",
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            revertBehaviour = "The original 8 MiB cap",
            notes = "The flag is official; 4 MiB is our choice: at 100-200 kbit/s it is " +
                "minutes of video, far beyond any useful age. Unproven on a real Go phone.",
        ),
        DevicePolicyEntry(
            id = "trim-memory-release",
            title = "Release rebuildable state on onTrimMemory",
            match = ALL,
            workloads = listOf(TrimMemoryRelease),
            decision = "At RUNNING_LOW/RUNNING_CRITICAL drop expired route suppressions; at " +
                "BACKGROUND (40) or worse, while no stream, call or reconnect is active, also " +
                "clear the scan-result maps (the next scan rebuilds them). UI_HIDDEN (every " +
                "Home press) does nothing. Route failure counters are kept. Never stops a " +
                "stream or call.",
            sources = listOf(MEMORY_GUIDE),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            benchmarkRuns = listOf(
                "none: not exercised under real memory pressure; MemoryThermalPolicyTest " +
                    "covers the level mapping",
            ),
            confidence = PolicyConfidence.MEDIUM,
            reviewedAt = REVIEWED,
            previousBehaviour = "new (the app had no onTrimMemory handler)",
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            revertBehaviour = "No release (the maps are pruned by their normal freshness checks)",
            notes = "The maps are rebuilt by the next scan; their small size makes the saving " +
                "modest. Android 14+ sends no RUNNING_* levels, so there only the BACKGROUND " +
                "release applies. A screen-off foreground-service process is not cached and, " +
                "per the AOSP cached-apps freezer page, gets at most TRIM_MEMORY_BACKGROUND, " +
                "so no pressure notice is expected there: sizing relies on the memory tier " +
                "budget (MemoryTier), not on trim levels.",
        ),
        DevicePolicyEntry(
            id = "bounded-control-queues",
            title = "Bounded private-call and group-relay control queues",
            match = ALL,
            workloads = listOf(
                BoundedControlQueues(callCapacity = CALL_QUEUE_CAPACITY, relayCapacity = RELAY_QUEUE_CAPACITY),
            ),
            decision = "Repeatable controls are bounded: one pending keyframe request per call " +
                "(per child on a group relay), the newest display rotation replaces an older " +
                "one, and at most 256 (call) / 1024 (group relay) keyed controls wait; a " +
                "refused offer is logged. Hang-up, decline, cancel, stream-end ack, " +
                "receiver-left and headers bypass the bound and are never dropped.",
            sources = listOf(BLOCKING_QUEUE),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(
                "none: legitimate use is one keyframe request or rotation per user action; " +
                    "MemoryThermalPolicyTest covers the bound",
            ),
            confidence = PolicyConfidence.MEDIUM,
            reviewedAt = REVIEWED,
            previousBehaviour = "AndroidPrivateVideoCall.controls and BluetoothVideoRelay " +
                "receiverControls were unbounded LinkedBlockingQueues",
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            revertBehaviour = "Unbounded queues (the previous behaviour)",
            notes = "The capacities are ours, far above legitimate use (keyed controls are at " +
                "most 2 for a call). A refused keyed control equals a lost keyframe request or " +
                "rotation, which repeat or are superseded.",
        ),
        DevicePolicyEntry(
            id = "thermal-headroom-forecast",
            title = "Act on the ADPF thermal-headroom forecast",
            // The forecast needs API 30+.
            match = DeviceMatcher(sdkMin = 30),
            workloads = listOf(ThermalHeadroomForecastWorkload),
            decision = "Proposed: treat getThermalHeadroom(10) above 0.85/0.95/1.0 as " +
                "LIGHT/MODERATE/SEVERE for the workload ladder only (never CRITICAL, never a " +
                "stream stop), so reduction starts before the reported status rises. " +
                "Corrected sampling (T-01): ThermalHeadroomSampler calls every 2 s while a " +
                "session runs (never below the 500 ms client limit), discards the first 3 s " +
                "of each window, and gives the ladder a value every 10 s; NaN twice in a row " +
                "means unsupported. The original arm (one call per 10 s) stays behind " +
                "test_thermal_forecast_legacy_10s. The default path (status ladder alone) is " +
                "untouched.",
            sources = listOf(ADPF_STATUSES, POWER_MANAGER, HEADROOM_CALLS, HEADROOM_SERVER),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(
                NO_RUN,
                "NEEDS RETEST: every earlier forecast A/B ran at the 10 s cadence, where the " +
                    "AOSP watcher is idle or just cleared at each call and returns the " +
                    "current value, so the forecast arm was never active",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedAt = REVIEWED,
            previousBehaviour = "new experiment; the app only logged the headroom at debug " +
                "level. Sampling rewritten in batch T (T-01)",
            experimental = true,
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.EXPERIMENTAL,
            debugFlags = listOf(
                "DEBUG test_thermal_forecast=true enables the code path (default off)",
                "DEBUG test_thermal_forecast_legacy_10s=true selects the original 10 s sampling arm",
            ),
            revertBehaviour = "The reported status alone drives the ladder",
            notes = "The mechanism of the cadence fix is read from AOSP (high confidence); " +
                "the guide thresholds, the forecast quality per vendor thermal HAL and the " +
                "benefit of acting early are not locally tested.",
        ),
        DevicePolicyEntry(
            id = "thermal-native-speed-floor",
            title = "Faster libaom preset while the phone is hot",
            match = DeviceMatcher(sdkMin = 29),
            workloads = listOf(
                ThermalNativeSpeedFloor(moderateCpuUsed = 8, severeCpuUsed = 10),
            ),
            decision = "Proposed: while thermal reduction is on and the effective status is " +
                "MODERATE/SEVERE, the software AV1 encoder's cpu-used floor is 8/10 and " +
                "slower trial presets are blocked; the raised preset is not remembered.",
            sources = listOf(
                ADPF_STATUSES,
                // Pinned to a fixed libaom revision so the quoted header stays stable.
                PolicySource(
                    kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
                    url = "https://aomedia.googlesource.com/aom/+/0006e96cdb595ff88950a2c664115335ca5517bf/aom/aomcx.h",
                    claim = "AOME_SET_CPUUSED: real-time speeds 5..10, higher is faster (less " +
                        "CPU per frame); settable on a running encoder",
                ),
            ),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(NO_RUN),
            confidence = PolicyConfidence.LOW,
            reviewedAt = REVIEWED,
            previousBehaviour = "new experiment; NativeEncoderSpeedGovernor only reacted to " +
                "measured encode time",
            experimental = true,
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.EXPERIMENTAL,
            debugFlags = listOf("DEBUG test_thermal_speed_floor=true enables the code path (default off)"),
            revertBehaviour = "No floor (the governor's own overload stepping is unchanged)",
            notes = "The knob is documented; its power/thermal benefit and quality cost were " +
                "not measured on any phone.",
        ),
        DevicePolicyEntry(
            id = "thermal-battery-temperature-fallback",
            title = "Battery temperature as the thermal signal when headroom has no skin thresholds",
            // Scoped by runtime detection in ThermalHeadroomSampler, not by a
            // SoC family; the matcher only sets the API floor.
            match = DeviceMatcher(sdkMin = 29),
            workloads = listOf(ThermalBatteryTemperatureFallback),
            decision = "Proposed (Experimental, test_thermal_battery_fallback=true): when " +
                "ThermalHeadroomSampler sees NaN three times in a row about 2 s apart (or, on " +
                "API 35+, getThermalHeadroomThresholds() is empty), the phone is marked 'no " +
                "skin thresholds' and the ladder status becomes the higher of the reported " +
                "status and the battery temperature (40/43/46 degrees Celsius for " +
                "LIGHT/MODERATE/SEVERE, never CRITICAL). Runtime detection replaces the former " +
                "Unisoc/MediaTek matcher; the log line also says when the reported status " +
                "stays NONE while the battery is hot.",
            sources = listOf(
                PolicySource(
                    kind = PolicySourceKind.PLATFORM_DOC,
                    url = ADPF_PAGE,
                    claim = "'If the initial value of GetThermalHeadroom() is NaN, the API is " +
                        "not available on the device'; the device model may not have the " +
                        "thermal hardware",
                ),
                HEADROOM_SERVER,
                HEADROOM_CALLS,
                BATTERY,
            ),
            sourceStatus = PolicySourceStatus.PARTIAL,
            benchmarkRuns = listOf(
                "none: no owned phone is expected to return NaN; the first-call result per " +
                    "owned phone is still to be logged (BENCHMARK thermal_sampler / " +
                    "thermal_fallback)",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedAt = REVIEWED,
            previousBehaviour = "new proposal for devices the project does not own; matcher " +
                "changed from SoC family to runtime detection in batch T (T-02)",
            experimental = true,
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.EXPERIMENTAL,
            debugFlags = listOf("DEBUG test_thermal_battery_fallback=true enables the code path (default off)"),
            revertBehaviour = "Encode-time overload stepping (NativeEncoderSpeedGovernor) and " +
                "link-rate control remain the only load shedding",
            notes = "The NaN mechanism is read from AOSP (high); which phones lack skin " +
                "thresholds is unknown, so no family is named. The battery thresholds are ours " +
                "(battery temperature lags skin temperature) and need per-SoC data before " +
                "promotion.",
        ),
    )

    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, half the 8 MiB cap the entry cites as earlier behaviour;
     * the L on the first factor makes the product a Long. That is 33,554,432 bits, about 168 s of
     * video at 200 kbit/s and about 336 s at 100 kbit/s, which are the minutes of video the
     * entry's notes mention. Being const, it is inlined, so declaring it after entries is
     * harmless.
     */
    private const val LOW_RAM_LIMIT_BYTES = 4L * 1024 * 1024

    // Capacities of the keyed control queues, far above legitimate use.
    private const val CALL_QUEUE_CAPACITY = 256
    /**
     * The relay bound is four times the call bound. Both numbers are also spelled out in the
     * bounded-queues decision string, so changing either here leaves that text stale unless it is
     * edited too. Like the byte limit, both are const and inlined, so placing them after entries
     * does not affect initialisation.
     */
    private const val RELAY_QUEUE_CAPACITY = 1024

    /**
     * This file's words for the fields of [DevicePolicyEntry]: match is the matcher, workloads the
     * effects, decision the behaviour, benchmarkRuns the evidence, reviewedAt the review date,
     * previousBehaviour the origin, debugFlags the legacy switches, revertBehaviour the fallback,
     * notes the confidence note; experimental marks an entry that runs only behind its DEBUG switch,
     * so it stays a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        match: DeviceMatcher,
        workloads: List<DevicePolicyEffect>,
        decision: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        benchmarkRuns: List<String>,
        confidence: PolicyConfidence,
        reviewedAt: String,
        previousBehaviour: String,
        debugFlags: List<String> = emptyList(),
        area: PolicyArea,
        validation: PolicyValidation,
        revertBehaviour: String,
        notes: String,
        experimental: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = match,
        effects = workloads,
        behaviour = decision,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = benchmarkRuns,
        confidence = confidence,
        reviewed = reviewedAt,
        origin = previousBehaviour,
        proposed = experimental,
        legacySwitches = debugFlags,
        confidenceNote = notes,
        area = area,
        validation = validation,
        fallback = revertBehaviour,
    )

    /** This file's words for the fields of [PolicySource]: url is the reference, claim the note. */
    private fun PolicySource(kind: PolicySourceKind, url: String, claim: String) =
        com.example.bluetoothtest.PolicySource(kind = kind, reference = url, note = claim)
}
