/*
 * Holds a snapshot of device facts in which null or an empty collection means the fact is unknown,
 * and renders it as one summary line. describe turns each field into a key=value part in a fixed
 * order, sorts map entries by key so the same data always gives the same text, and passes
 * free-text values through sanitize.
 */
package com.example.bluetoothtest

/**
 * A null cameraHardwareLevels map (not read) is kept apart from an empty one (read, no cameras);
 * describe prints these as unread and none.
 */
data class DeviceRuntimeTraits(
    val romProperties: Map<String, String> = emptyMap(),
    val supportedAbis: List<String> = emptyList(),
    val pageSizeBytes: Int? = null,
    val totalMemBytes: Long? = null,
    val lowRamDevice: Boolean? = null,
    val memoryClassMb: Int? = null,
    val mediaPerformanceClass: Int? = null,
    val bluetoothPackageVersions: Map<String, String> = emptyMap(),
    val audioLowLatency: Boolean? = null,
    val audioPro: Boolean? = null,
    val outputSampleRateHz: Int? = null,
    val aecAvailable: Boolean? = null,
    val nsAvailable: Boolean? = null,
    val fingerprint: String = "",
    val cameraHardwareLevels: Map<String, CameraHardwareLevel>? = null,
) {
    /** Single-line summary of the traits, fields separated by ';'. Unknown values show as '?'. */
    fun describe(): String {
        // Only the values are sanitized, not the keys; for example {b="x y", a="1"} becomes
        // unverified{a=1,b=x_y}.
        val props = if (romProperties.isEmpty()) "none" else
            "unverified{" + romProperties.toSortedMap().entries
                .joinToString(",") { "${it.key}=${sanitize(it.value)}" } + "}"
        // totalMemMb uses integer division, which truncates; for example 3,221,225,472 bytes gives
        // 3072.
        val parts = listOf(
            "rom=" + props,
            "abis=" + supportedAbis.joinToString("+").ifEmpty { "?" },
            "pageSize=" + (pageSizeBytes ?: "?"),
            "totalMemMb=" + (totalMemBytes?.div(1_048_576) ?: "?"),
            "lowRam=" + flag(lowRamDevice),
            "memClassMb=" + (memoryClassMb ?: "?"),
            "mpc=" + (mediaPerformanceClass ?: "?"),
            "btPkg=" + if (bluetoothPackageVersions.isEmpty()) "?" else
                bluetoothPackageVersions.toSortedMap().entries
                    .joinToString("+") { "${it.key}:${sanitize(it.value)}" },
            "lowLatencyAudio=" + flag(audioLowLatency),
            "proAudio=" + flag(audioPro),
            "outRateHz=" + (outputSampleRateHz ?: "?"),
            "aec=" + flag(aecAvailable),
            "ns=" + flag(nsAvailable),
            "camLevels=" + (cameraHardwareLevels?.let {
                // Each camera prints as id:name of its level, joined with '+'.
                if (it.isEmpty()) "none"
                else it.toSortedMap().entries.joinToString("+") { e -> "${e.key}:${e.value.name}" }
            } ?: "unread"),
            "fingerprint=" + sanitize(fingerprint).ifEmpty { "?" },
        )
        // sanitize has already replaced any ';' inside a value, so every ';' in the result
        // separates two fields.
        return parts.joinToString(";")
    }

    /**
     * Maps a three-state Boolean to one character, so an unknown value stays distinct from false.
     */
    private fun flag(value: Boolean?): String = when (value) {
        true -> "1"
        false -> "0"
        null -> "?"
    }

    // Replaces the separator characters ';', '|' and ' ' with '_'.
    private fun sanitize(value: String): String =
        value.replace(';', '_').replace('|', '_').replace(' ', '_')
}
