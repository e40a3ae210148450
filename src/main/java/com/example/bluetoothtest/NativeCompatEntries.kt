package com.example.bluetoothtest

/**
 * Native-library compatibility facts.
 *
 * 16 KB page size: Android's guide (reviewed 2026-10-10) states that NDK r28+
 * compiles 16 KB-aligned by default, AGP 8.5.1+ stores uncompressed libraries
 * with 16 KB zip alignment, every LOAD segment is required to be 2**14 or
 * higher, and Play requires 16 KB support for apps targeting API 35+ from
 * 2027-02-01. Before the CMake change the debug library failed Google's
 * documented RELRO check ((VirtAddr + MemSiz) % 0x4000, remainder 8192); the
 * release library passed, and whether that layout actually faulted on a real
 * 16 KB device was not tested - see [SixteenKbLinkLayout].
 *
 * SIMD: libaom is configured with CONFIG_RUNTIME_CPU_DETECT and selects its
 * kernels at run time: the aarch64 detection code starts from the Armv8
 * baseline NEON and enables dotprod/i8mm/SVE/SVE2 only when getauxval
 * reports them; the 32-bit path requires HWCAP_NEON (Google open-source
 * sources, default-config claims verified against the generated aom_config.h
 * of the arm64-v8a build on 2026-10-10). The app's own JNI file contains no
 * architecture-specific code.
 *
 * armeabi-v7a: not built by default. A proposed build-time option
 * (-PenableArmeabiV7a=true) measured +6.9 MB stored. Graded partial/low:
 * no owned 32-bit phone exists and the affected family is a SoC-level
 * correlation - speed and even whether such devices ship 32-bit userspace
 * are unverified.
 */
object NativeCompatEntries {
    /**
     * Every libaom source below is pinned to this one commit so the cited lines stay fixed. Moving
     * it means re-checking each AOM_* summary against the new sources.
     */
    private const val AOM = "https://aomedia.googlesource.com/aom/+/" +
            "0006e96cdb595ff88950a2c664115335ca5517bf"
    /**
     * All three entries share this review stamp. Re-reviewing only one entry needs its own value.
     */
    private const val REVIEWED = "2026-10-10"

    /**
     * Object properties initialize in textual order. These sources must stay declared above
     * entries, or entries would capture them while they are still null. Each summary records what
     * the source says; nothing checks it against the source at run time.
     */
    private val PAGE_SIZES = PolicySource(
        PolicySourceKind.PLATFORM_DOC,
        "https://developer.android.com/guide/practices/page-sizes",
        "NDK r28 and higher compile 16 KB-aligned by default; AGP 8.5.1+ with " +
                "uncompressed libraries gives 16 KB zip alignment; check " +
                "zipalign -c -P 16 and that each LOAD segment is 2**14 or higher; " +
                "the RELRO end must satisfy (VirtAddr + MemSiz) % 0x4000 == 0 or " +
                "the library crashes on a 16 KB device; Play requires 16 KB " +
                "support for apps targeting API 35+ from 2027-02-01",
    )
    /**
     * This summary backs the claim that an arm64 core lacking a feature never runs that feature's
     * kernels. The claim holds only while the library keeps runtime CPU detection, which
     * AOM_RTCD_DEFAULT records.
     */
    private val AOM_ARM64_DETECT = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$AOM/aom_ports/aarch64_cpudetect.c",
        "AArch64 NEON is a baseline (mandatory in Armv8.0-A); CRC32, dotprod, " +
                "i8mm, SVE and SVE2 are enabled only when " +
                "getauxval(AT_HWCAP/AT_HWCAP2) reports them (the __linux__ branch)",
    )
    /**
     * The second half depends on the app's minSdk. It holds only while minSdk stays at 18 or
     * above, and the third entry's matcher assumes 29.
     */
    private val AOM_CPU_HEADER = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$AOM/aom_ports/arm_cpudetect.h",
        "the NDK cpu-features library is used only when __ANDROID_API__ < 18; " +
                "this app has minSdk 29, so getauxval is used",
    )
    /**
     * Cited only by the optional 32-bit entry. The arm64 entry relies on the aarch64 detector
     * instead.
     */
    private val AOM_ARM32_DETECT = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$AOM/aom_ports/aarch32_cpudetect.c",
        "Armv7 NEON is detected at run time from getauxval(AT_HWCAP) & " +
                "HWCAP_NEON; without it the C paths run",
    )
    private val AOM_RTCD_DEFAULT = PolicySource(
        PolicySourceKind.GOOGLE_OPEN_SOURCE,
        "$AOM/cmake/aom_config_defaults.cmake",
        "CONFIG_RUNTIME_CPU_DETECT defaults to 1 (runtime CPU detection)",
    )
    /**
     * Supports the third entry's rule that a device installs only for an ABI the package ships.
     * That is why the default arm64-only build excludes phones whose ABI list lacks arm64-v8a.
     */
    private val ABI_GUIDE = PolicySource(
        PolicySourceKind.PLATFORM_DOC,
        "https://developer.android.com/ndk/guides/abis",
        "armeabi-v7a is the 32-bit ARM ABI, arm64-v8a the 64-bit one; a device " +
                "installs and loads native code only for an ABI the APK ships, " +
                "picked in the device's preference order",
    )

    /**
     * The first two entries build DeviceMatcher with no arguments, which their own window text
     * calls universal. The third is the only toggleable entry and the only one graded PARTIAL, LOW
     * and EXPERIMENTAL. Its SoC-family match is used only to raise the question, because its
     * validationNote states that the ABI list, not the SoC family, decides whether a phone is
     * 32-bit.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        DevicePolicyEntry(
            id = "native-16kb-page-alignment",
            title = "16 KB page-size compatible native library",
            appliesTo = DeviceMatcher(),
            requires = listOf(SixteenKbLinkLayout),
            window = "libbluetooth_video_native.so is linked with 16 KB max and " +
                    "common page size so every LOAD segment and the RELRO end are " +
                    "16 KB aligned, and AGP stores it uncompressed and 16 KB " +
                    "zip-aligned. Build time; the flags are harmless on 4 KB " +
                    "devices, so the entry is universal and listed so the fact is " +
                    "in the one register.",
            sources = listOf(PAGE_SIZES),
            status = PolicySourceStatus.OFFICIAL,
            evidence = listOf(
                "tools/check_apk_16kb.py and zipalign -c -P 16 on the built " +
                        "debug and release APKs (2026-10-10, NDK 28.2.13676358, " +
                        "AGP 8.13.0-rc01): LOAD align 0x4000 and RELRO end " +
                        "remainder 0 after the flag. The pre-fix debug library " +
                        "failed Google's documented RELRO check " +
                        "((VirtAddr + MemSiz) % 0x4000 == 0, remainder 8192); " +
                        "release passed it. Whether a 16 KB device would have " +
                        "faulted on it was not tested",
            ),
            confidence = PolicyConfidence.HIGH,
            reviewedAt = REVIEWED,
            changedBy = "new: explicit target_link_options in " +
                    "app/src/main/cpp/CMakeLists.txt",
            notes = listOf(
                "build time: remove the target_link_options block in " +
                        "CMakeLists.txt",
            ),
            validationNote = "Verified statically on the APKs; not run on a 16 KB " +
                    "device or emulator.",
            category = PolicyArea.NATIVE,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            defaultBehavior = "NDK r28 defaults (LOAD segments aligned, RELRO end " +
                    "layout-dependent)",
        ),
        DevicePolicyEntry(
            id = "native-simd-runtime-detection",
            title = "libaom selects SIMD kernels at run time",
            appliesTo = DeviceMatcher(),
            requires = listOf(NativeSimdRuntimeDetection),
            window = "libaom starts from the Armv8 NEON baseline and uses " +
                    "dotprod, i8mm, SVE or SVE2 kernels only when the kernel " +
                    "reports the CPU feature, so an older arm64 core never runs " +
                    "an unsupported instruction. The app's JNI file has no " +
                    "architecture-specific code.",
            sources = listOf(AOM_ARM64_DETECT, AOM_CPU_HEADER, AOM_RTCD_DEFAULT),
            status = PolicySourceStatus.OFFICIAL,
            evidence = listOf(
                "generated aom_config.h of the arm64-v8a build (2026-10-10): " +
                        "CONFIG_RUNTIME_CPU_DETECT 1, HAVE_NEON 1, " +
                        "HAVE_NEON_DOTPROD/I8MM/SVE/SVE2 1 (compiled, hwcap-gated)",
            ),
            confidence = PolicyConfidence.HIGH,
            reviewedAt = REVIEWED,
            changedBy = "audit of the shipped native libraries; no code changed",
            notes = listOf(
                "none at app level; AOM_SIMD_CAPS_MASK=0 in the process " +
                        "environment for debugging",
                "Experimental native-simd-safe-mode " +
                        "(test_native_simd_safe_mode=true) sets " +
                        "AOM_SIMD_CAPS_MASK=0x3 after a native crash at " +
                        "encoder start",
            ),
            validationNote = "From source and the generated config; no phone " +
                    "without dotprod/SVE ran the encoder.",
            category = PolicyArea.NATIVE,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            defaultBehavior = "AOM_SIMD_CAPS / AOM_SIMD_CAPS_MASK environment " +
                    "variables force a feature set (debugging only)",
        ),
        DevicePolicyEntry(
            id = "native-armeabi-v7a-optional-build",
            title = "Optional armeabi-v7a native library for 32-bit phones",
            appliesTo = DeviceMatcher(
                sdkMin = 29,
                socFamilies = setOf(SocFamily.UNISOC, SocFamily.MEDIATEK),
            ),
            requires = listOf(ArmeabiV7aOptionalBuild),
            window = "Proposed, build-time only: " +
                    "-PenableArmeabiV7a=true adds armeabi-v7a (libaom with " +
                    "NEON) so phones whose ABI list lacks arm64-v8a (32-bit " +
                    "userspace, for example some Android Go phones on budget " +
                    "Unisoc/MediaTek SoCs) can install. Reported on those SoC " +
                    "families as a prompt to decide; default off, shipped ABIs " +
                    "unchanged. Measured cost: release APK 10.7 -> 17.6 MB " +
                    "(+6.9 MB stored, about +2.6 MB compressed); speed on " +
                    "32-bit devices unmeasured.",
            sources = listOf(ABI_GUIDE, AOM_ARM32_DETECT),
            status = PolicySourceStatus.PARTIAL,
            evidence = listOf(
                "none: no owned phone is 32-bit; size measured from an " +
                        "armeabi-v7a build on 2026-10-10",
            ),
            confidence = PolicyConfidence.LOW,
            reviewedAt = REVIEWED,
            changedBy = "new proposal for devices the project does not own",
            toggleable = true,
            notes = listOf("Gradle -PenableArmeabiV7a=true (default off)"),
            validationNote = "Which budget phones are 32-bit is not derivable " +
                    "from SoC family alone (ABI list is the fact). Software " +
                    "AV1 on 32-bit cores is expected to be much slower; the " +
                    "speed governor then settles at cpu-used 10.",
            category = PolicyArea.NATIVE,
            validation = PolicyValidation.EXPERIMENTAL,
            defaultBehavior = "arm64-v8a only: a device without arm64 cannot " +
                    "install the app",
        ),
    )

    /**
     * This file's words for the fields of [DevicePolicyEntry]: appliesTo is the matcher, requires
     * the effects, window the behaviour, status the source status, reviewedAt the review date,
     * changedBy the origin, notes the legacy switches (how to undo the change), validationNote the
     * confidence note, category the area, defaultBehavior the fallback, toggleable marks a proposal
     * that is off by default.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        appliesTo: DeviceMatcher,
        requires: List<DevicePolicyEffect>,
        window: String,
        sources: List<PolicySource>,
        status: PolicySourceStatus,
        evidence: List<String>,
        confidence: PolicyConfidence,
        reviewedAt: String,
        changedBy: String,
        notes: List<String>,
        validationNote: String,
        category: PolicyArea,
        validation: PolicyValidation,
        defaultBehavior: String,
        toggleable: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = appliesTo,
        effects = requires,
        behaviour = window,
        sources = sources,
        sourceStatus = status,
        evidence = evidence,
        confidence = confidence,
        reviewed = reviewedAt,
        origin = changedBy,
        proposed = toggleable,
        legacySwitches = notes,
        confidenceNote = validationNote,
        area = category,
        validation = validation,
        fallback = defaultBehavior,
    )
}
