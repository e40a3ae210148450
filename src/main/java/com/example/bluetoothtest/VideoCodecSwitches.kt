package com.example.bluetoothtest

/**
 * Availability and preference switches for the non-VP9 video codecs.
 */
object VideoCodecSwitches {

    /**
     * Override hooks for the feature switches; null falls back to the feature catalog.
     */
    @Volatile
    var hevcOverride: Boolean? = null

    @Volatile
    var h264Override: Boolean? = null

    /**
     * The override wins whenever set; the catalog is consulted on every read, not cached.
     */
    val hevc: Boolean
        get() = hevcOverride ?: FeatureCatalog.current.isOn(VideoCodecFeatures.hevcSpec)

    val h264: Boolean
        get() = h264Override ?: FeatureCatalog.current.isOn(VideoCodecFeatures.h264Spec)

    /** True when any non-VP9 capability may be advertised. */
    val anyNew: Boolean get() = hevc || h264

    /**
     * VP9 and AV1 are accepted regardless of switches; unknown ids are rejected.
     */
    fun accepts(codecId: Int): Boolean = when (codecId) {
        2 -> true            // VP9
        3 -> true            // AV1
        4 -> h264
        5 -> hevc
        else -> false
    }

    /**
     * Debug-only override of the libvpx decoder preference. Outside debug builds it is
     * pinned to null, so libvpx is preferred.
     */
    @Volatile
    var preferLibvpxOverride: Boolean? = null
        set(value) {
            // Release builds discard any assigned value, keeping preferLibvpx true.
            field = if (BuildConfig.DEBUG) value else null
        }
    val preferLibvpx: Boolean get() = preferLibvpxOverride ?: true

    /**
     * Outside debug builds the preference switches are pinned on: setting false is ignored.
     */
    @Volatile var preferHevc: Boolean = true
        set(v) { field = v || !BuildConfig.DEBUG }
    @Volatile var preferHwAvc: Boolean = true
        set(v) { field = v || !BuildConfig.DEBUG }
    @Volatile var av1SoftDecodeBit: Boolean = true
        set(v) { field = v || !BuildConfig.DEBUG }
    @Volatile var hcSessionLevel: Boolean = true
        set(v) { field = v || !BuildConfig.DEBUG }
    @Volatile var bit7HwHevc: Boolean = true
        set(v) { field = v || !BuildConfig.DEBUG }

    /**
     * Each switch is read separately, so concurrent changes may yield a mixed snapshot; default
     * arguments are re-evaluated per call.
     */
    fun current(
        preferHwAv1: Boolean = DebugTunables.preferHardwareAv1,
        power: CodecPowerState = CodecPowerState.NORMAL,
        slowSoftware: Set<String> = emptySet(),
    ): CodecChoiceSwitches = CodecChoiceSwitches(
        hevc = hevc,
        h264 = h264,
        preferHwAv1 = preferHwAv1,
        preferHevc = preferHevc,
        preferHwAvc = preferHwAvc,
        preferLibvpx = preferLibvpx,
        bit7AllowsHwHevc = bit7HwHevc,
        powerAware = CodecPowerAware.enabled,
        power = power,
        swShortfall = DebugTunables.swShortfallAvc,
        slowSoftware = slowSoftware,
    )
}
