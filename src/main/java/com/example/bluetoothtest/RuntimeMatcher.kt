package com.example.bluetoothtest

/**
 * A predicate over observed runtime traits. All set fields conjoin; an unset
 * field matches anything. A null [DeviceRuntimeTraits] never matches.
 *
 * [romPropertiesAny] matches when the ROM exposes any of the listed property
 * names; [anyCameraLevelIn] matches when any camera reports one of the levels.
 */
data class RuntimeMatcher(
    val lowRamDevice: Boolean? = null,
    val mediaPerformanceClassAtMost: Int? = null,
    val pageSizeAtLeastBytes: Int? = null,
    val audioLowLatency: Boolean? = null,
    val aecAvailable: Boolean? = null,
    val romPropertiesAny: Set<String> = emptySet(),
    val anyCameraLevelIn: Set<CameraHardwareLevel> = emptySet(),
) {
    fun matches(runtime: DeviceRuntimeTraits?): Boolean {
        if (runtime == null) return false
        lowRamDevice?.let { if (runtime.lowRamDevice != it) return false }
        mediaPerformanceClassAtMost?.let {
            // An unknown media performance class fails the bound instead of passing it.
            if (runtime.mediaPerformanceClass == null || runtime.mediaPerformanceClass > it) return false
        }
        pageSizeAtLeastBytes?.let {
            // An unknown page size fails the minimum the same way.
            if (runtime.pageSizeBytes == null || runtime.pageSizeBytes < it) return false
        }
        audioLowLatency?.let { if (runtime.audioLowLatency != it) return false }
        aecAvailable?.let { if (runtime.aecAvailable != it) return false }
        if (romPropertiesAny.isNotEmpty()) {
            // Only the presence of a property name counts; its value is never read.
            val hit = romPropertiesAny.any { runtime.romProperties.containsKey(it) }
            if (!hit) return false
        }
        if (anyCameraLevelIn.isNotEmpty()) {
            // Unknown camera levels fail a required level set, as an empty map would.
            val levels = runtime.cameraHardwareLevels ?: return false
            // Camera ids are ignored; one matching camera is enough.
            if (!levels.values.any { it in anyCameraLevelIn }) return false
        }
        return true
    }

    /** Compact human-readable form of the set fields. */
    fun describe(): String = listOfNotNull(
        lowRamDevice?.let { "lowRam=$it" },
        mediaPerformanceClassAtMost?.let { "mediaPerformanceClass<=$it" },
        pageSizeAtLeastBytes?.let { "pageSize>=$it" },
        audioLowLatency?.let { "lowLatencyAudio=$it" },
        aecAvailable?.let { "aec=$it" },
        if (romPropertiesAny.isEmpty()) null else "ROM property in ${romPropertiesAny.sorted()} (unverified names)",
        if (anyCameraLevelIn.isEmpty()) null
        else "camera level in ${anyCameraLevelIn.map { it.name }.sorted()}",
    ).joinToString(",")
}
