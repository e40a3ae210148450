/*
 * Builds one fixed list of four policy entries for the memory-tier, SIMD-safe-mode and
 * 32-bit-userspace policies, each pairing a matcher and an effect with its rationale, sources and
 * review metadata. The source values are private and shared, so one source can back several
 * entries, as MEMORY_LIMITER, MEMORY_INFO and EXIT_INFO do. Every entry and source is built
 * through the private functions at the bottom, which shadow the real constructors inside this
 * object and rename this file's parameters onto the real fields by calling them through their
 * fully qualified names. Property initializers run in declaration order, so the source values
 * declared above entries are already set when the list is built.
 */
package com.example.bluetoothtest

/**
 * Policy-table entries for the memory/thermal family.
 */
object ThermalFamilyEntries {
    /**
     * Review date used only by the two native entries. The two memory entries write the same date
     * as a literal, so changing this constant does not change them.
     */
    private const val REVIEWED = "2026-10-14"
    /**
     * Base path into the libaom repository, fixed at one revision. Both libaom source entries
     * append a file path to it through a string template, so they always cite the same revision
     * and move together when this value changes.
     */
    private const val AOM =
        "https://aomedia.googlesource.com/aom/+/" +
            "0006e96cdb595ff88950a2c664115335ca5517bf"

    // --- Sources -----------------------------------------------------

    /**
     * The Android 17 Memory Limiter page: the per-app limits table by
     * MemTotal tier, the classification split (FOREGROUND_SERVICE /
     * BOUND_FOREGROUND_SERVICE are 'not visible') and the effect of
     * growth past swap exhaustion.
     */
    private val MEMORY_LIMITER = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://source.android.com/docs/core/perf/memory-limiter",
        detail = "Android 17 per-app limit by MemTotal tier " +
            "[3200,4800) 4 GB: visible 2048 / not visible 1024 MiB, " +
            "swap 1024; [4800,6800) 6 GB 4096/2048; [6800,9216) 8 GB " +
            "5120/3072; [9216,14336) 12 GB 8192/4096; [14336,18432) " +
            "16 GB 10240/5120; below 3200 and from 18432 MiB no limit. " +
            "FOREGROUND_SERVICE and BOUND_FOREGROUND_SERVICE are 'not " +
            "visible'. Anon memory plus swap counts; growth after swap " +
            "is exhausted ends in allocation failure and termination " +
            "(fetched 2026-10-14)",
    )

    /**
     * Rollout plus the exit-reason contract: REASON_OTHER with a
     * MemoryLimiter description is how the kill shows up.
     */
    private val MEMORY_BLOG = PolicySource(
        kind = PolicySourceKind.VENDOR_DOC,
        url = "https://android-developers.googleblog.com/2026/08/" +
            "app-broader-memory-limits.html",
        detail = "Android developers blog 2026-08: limits arrive on " +
            "Pixel first and spread to other makers over the coming " +
            "year; the exit is reported as REASON_OTHER with a " +
            "MemoryLimiter description (cited through the research " +
            "catalogue)",
    )

    /** Where MemTotal (and the tier) comes from; below the advertised RAM. */
    private val MEMORY_INFO = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/" +
            "android/app/ActivityManager.MemoryInfo#totalMem",
        detail = "totalMem: the total memory accessible by the " +
            "kernel; it is below the advertised RAM",
    )

    /** The kill-reason and native-crash diagnostics surface (API 30). */
    private val EXIT_INFO = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/" +
            "android/app/ApplicationExitInfo",
        detail = "getHistoricalProcessExitReasons (API 30): reason, " +
            "status (signal number for a native crash), timestamp " +
            "and description of recent process exits; " +
            "REASON_CRASH_NATIVE, REASON_LOW_MEMORY, REASON_OTHER",
    )

    /** lmkd kill inputs; the page does not state per-type rules. */
    private val LMKD = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://source.android.com/docs/core/perf/lmkd",
        detail = "lmkd kills by pressure-stall information since " +
            "Android 10; low-RAM configurations use stricter stall " +
            "and swap thresholds (the page does not state kill " +
            "rules for foreground-service processes)",
    )

    /**
     * libaom's SIMD dispatch: AOM_SIMD_CAPS override plus the mask
     * environment variable, and the per-capability bit definitions.
     */
    private val AOM_ARM64_DETECT = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "$AOM/aom_ports/aarch64_cpudetect.c",
        detail = "aom_arm_cpu_caps(): flags = arm_get_cpu_caps() & " +
            "arm_cpu_env_mask() unless AOM_SIMD_CAPS forces flags; " +
            "the mask is parsed by strtol from AOM_SIMD_CAPS_MASK " +
            "(arm_cpudetect.h); HAS_NEON 1, CRC32 2, DOTPROD 4, " +
            "I8MM 8, SVE 16, SVE2 32 (arm.h)",
    )

    /** AT_HWCAP is the Android way to read CPU features; it can lie. */
    private val NDK_HWCAP = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/ndk/guides/cpu-features",
        detail = "AT_HWCAP via getauxval is the supported way to " +
            "read CPU features on Android; the NDK notes the value " +
            "can be wrong on some old devices",
    )

    /** The ABI names, and how a process tells which one it runs. */
    private val ABI_GUIDE = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/ndk/guides/abis",
        detail = "armeabi-v7a is the 32-bit ARM ABI; " +
            "Process.is64Bit() tells which one the process runs",
    )

    /** libaom on 32-bit ARM: NEON via getauxval, nothing beyond. */
    private val AOM_ARM32_DETECT = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "$AOM/aom_ports/aarch32_cpudetect.c",
        detail = "Armv7 NEON detected from getauxval(AT_HWCAP) & " +
            "HWCAP_NEON; no dotprod, i8mm or SVE kernels exist for " +
            "Armv7",
    )

    // --- The entries -------------------------------------------------

    val entries: List<DevicePolicyEntry> = listOf(
        DevicePolicyEntry(
            id = "memory-tier-log",
            title = "Log the memory tier and the Android 17 Memory " +
                "Limiter cap it implies",
            match = DeviceMatcher(), // every device
            effects = listOf(MemoryTierLogging),
            rationale = "At startup the app logs BENCHMARK " +
                "memory_tier: MemTotal, the tier ([3200,4800) 4 GB " +
                "and so on), the heap class, the isLowRamDevice " +
                "flag, the expected not-visible (foreground service) " +
                "cap on Android 17 and the native budget (70% of " +
                "that cap). Diagnostics only; no buffer changes. " +
                "Phones below 3200 MiB are not limited by the Memory " +
                "Limiter (lmkd pressure applies instead).",
            sources = listOf(MEMORY_LIMITER, MEMORY_INFO),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            untestedBehavior = listOf(
                "none: MemoryTierTest covers the tier table; the " +
                    "log line is not yet captured from a phone",
            ),
            confidence = PolicyConfidence.MEDIUM,
            validationDate = "2026-10-14",
            kept = "new (T-03); the app logged isLowRamDevice only",
            notes = "The tier table is the AOSP page; the limiter " +
                "config can be overridden by the vendor " +
                "(/vendor/etc/memory-limiter-config.xml) and apps " +
                "cannot read their limit, so the cap is an " +
                "expectation.",
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            combinesWith = "No tier line; buffers unchanged",
        ),
        DevicePolicyEntry(
            id = "memory-tier-sizing",
            title = "Tier-based sender queue and lag-frame caps",
            match = DeviceMatcher(), // applies on every device
            effects = listOf(MemoryTierSizing),
            rationale = "Proposed (Experimental, " +
                "test_memory_tier=true): on Android 17 the 4 GB tier " +
                "gives a foreground-service process 1 GiB of anon " +
                "memory plus swap, so a long relay or software-AV1 " +
                "session budgets 70% of it: the stream sender queue " +
                "is 4 MiB instead of 8 MiB and the libaom " +
                "lag-in-frames request (quality mode only) is capped " +
                "at 8. A phone below 3200 MiB MemTotal that reports " +
                "isLowRamDevice takes the same tight values (lmkd " +
                "pressure). Larger tiers keep the defaults. Only " +
                "ever lowers the original constants. The exit " +
                "classifier MemoryTierPolicy.classifyExit(reason, " +
                "description) tells a MemoryLimiter kill from an " +
                "lmkd kill for the process-exit report (B-03).",
            sources = listOf(
                MEMORY_LIMITER, MEMORY_BLOG, MEMORY_INFO,
                EXIT_INFO, LMKD,
            ),
            sourceStatus = PolicySourceStatus.PARTIAL,
            untestedBehavior = listOf(
                "none: not run under a limiter; " +
                    "`adb shell am memory-limiter manual <pid> " +
                    "<MB>` is the intended test",
            ),
            confidence = PolicyConfidence.LOW,
            validationDate = "2026-10-14",
            kept = "new experiment (T-03); extends " +
                "low-ram-sender-queue",
            experimental = true,
            area = PolicyArea.MEMORY_THERMAL,
            validation = PolicyValidation.EXPERIMENTAL,
            flags = listOf(
                "DEBUG test_memory_tier=true enables the sizing " +
                    "(default off); the tier log is always on",
            ),
            combinesWith = "The original 8 MiB sender queue, or 4 " +
                "MiB on isLowRamDevice (low-ram-sender-queue)",
            notes = "The caps are official; whether libaom's lag or " +
                "the sender queue is what reaches them is " +
                "unmeasured, and the 4 MiB / 8-frame values are " +
                "ours.",
        ),
        DevicePolicyEntry(
            id = "native-simd-safe-mode",
            title = "Mask libaom SIMD kernels after a native crash " +
                "at encoder start",
            match = DeviceMatcher(sdkMin = 30), // exit info (API 30)
            effects = listOf(NativeSimdSafeModeEffect),
            rationale = "Proposed (Experimental, " +
                "test_native_simd_safe_mode=true; arm64 only): the " +
                "app writes a marker when the software AV1 encoder " +
                "starts initialising and clears it after 10 s of " +
                "running. If the next start finds the marker and " +
                "ApplicationExitInfo says the previous process ended " +
                "with a native crash (SIGILL, SIGSEGV or SIGBUS) " +
                "within 10 s of it, AOM_SIMD_CAPS_MASK=0x3 (NEON " +
                "and CRC32 only) is set before the native library " +
                "is used and kept for later starts. A crash while " +
                "safe mode is already on clears it and does not " +
                "re-enter (SIMD is then not the cause). Never " +
                "selected by SoC or model; API 29 has no exit info, " +
                "so the net does not act there.",
            sources = listOf(AOM_ARM64_DETECT, NDK_HWCAP, EXIT_INFO),
            sourceStatus = PolicySourceStatus.PARTIAL,
            untestedBehavior = listOf(
                "none: no libaom SIMD fault has been observed on any " +
                    "phone; the risk is theoretical (Go issue 28431 " +
                    "is the precedent)",
            ),
            confidence = PolicyConfidence.LOW,
            validationDate = REVIEWED,
            kept = "new experiment (T-05)",
            experimental = true,
            area = PolicyArea.NATIVE,
            validation = PolicyValidation.EXPERIMENTAL,
            flags = listOf(
                "DEBUG test_native_simd_safe_mode=true enables the " +
                    "code path (default off)",
            ),
            combinesWith = "libaom runtime detection unchanged " +
                "(native-simd-runtime-detection)",
            notes = "The environment variable and mask " +
                "bits are read from the pinned libaom source " +
                "(high). Whether any phone needs it is unknown; " +
                "the exoneration rule bounds the cost of a wrong " +
                "attribution.",
        ),
        DevicePolicyEntry(
            id = "userspace32-tier",
            title = "32-bit userspace tier for software AV1",
            match = DeviceMatcher(sdkMin = 29),
            effects = listOf(Userspace32TierEffect),
            rationale = "Proposed (Experimental, " +
                "test_userspace32_tier=true): when " +
                "Process.is64Bit() is false (only possible with the " +
                "optional armeabi-v7a build, release decision Q-N9) " +
                "the software AV1 encoder uses at most 2 threads " +
                "and a platform MediaCodec encoder is preferred " +
                "over libaom when one exists. The process ABI is " +
                "always logged. Matches on the process ABI, never on " +
                "an SoC family.",
            sources = listOf(ABI_GUIDE, AOM_ARM32_DETECT),
            sourceStatus = PolicySourceStatus.PARTIAL,
            untestedBehavior = listOf(
                "none: no owned phone runs a 32-bit process",
            ),
            confidence = PolicyConfidence.LOW,
            validationDate = REVIEWED,
            kept = "new experiment (T-08)",
            experimental = true,
            area = PolicyArea.NATIVE,
            validation = PolicyValidation.EXPERIMENTAL,
            flags = listOf(
                "DEBUG test_userspace32_tier=true enables the code " +
                    "path (default off)",
            ),
            combinesWith = "The existing thread count and codec " +
                "ladder",
            notes = "The ABI fact is official; the 2-thread " +
                "cap and the MediaCodec preference are our " +
                "expectation for weak 32-bit cores and are " +
                "unmeasured.",
        ),
    )

    /**
     * This file's words for the fields of [DevicePolicyEntry]: match is the matcher, rationale the
     * behaviour, untestedBehavior the evidence, validationDate the review date, kept the origin,
     * notes the confidence note, combinesWith the fallback, flags the legacy switches; experimental
     * marks an entry that runs only behind its DEBUG switch, so it stays a proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        match: DeviceMatcher,
        effects: List<DevicePolicyEffect>,
        rationale: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        untestedBehavior: List<String>,
        confidence: PolicyConfidence,
        validationDate: String,
        kept: String,
        notes: String,
        area: PolicyArea,
        validation: PolicyValidation,
        combinesWith: String,
        experimental: Boolean = false,
        flags: List<String> = emptyList(),
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = match,
        effects = effects,
        behaviour = rationale,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = untestedBehavior,
        confidence = confidence,
        reviewed = validationDate,
        origin = kept,
        proposed = experimental,
        legacySwitches = flags,
        confidenceNote = notes,
        area = area,
        validation = validation,
        fallback = combinesWith,
    )

    /** This file's words for the fields of [PolicySource]: url is the reference, detail the note. */
    private fun PolicySource(kind: PolicySourceKind, url: String, detail: String) =
        com.example.bluetoothtest.PolicySource(kind = kind, reference = url, note = detail)
}
