package com.example.bluetoothtest

data class CodecChoiceSwitches(
    val hevc: Boolean,
    val h264: Boolean,
    val preferHwAv1: Boolean = true,
    val preferHevc: Boolean = true,
    val preferHwAvc: Boolean = true,
    val preferLibvpx: Boolean = false,
    /**
     * Whether hardware HEVC may be used without a confirmed hardware HEVC
     * verdict for this exact session.
     */
    val bit7AllowsHwHevc: Boolean = true,
    /**
     * Battery-aware codec preference: when true and a non-NORMAL [power]
     * state is active, prefer MediaCodec hardware; availability still wins.
     */
    val powerAware: Boolean = true,
    val power: CodecPowerState = CodecPowerState.NORMAL,
    /**
     * True when the decoder asked for more software (libvpx) throughput than
     * its platform allows.
     */
    val swShortfall: Boolean = false,
    /**
     * Software codec names (MediaCodec names) proven consecutively slow,
     * fed to the shared exclusion filter.
     */
    val slowSoftware: Set<String> = emptySet(),
) {
    /**
     * Only the two codec switches count; the prefer and power fields never make this true.
     */
    val anyNew: Boolean
        get() = hevc || h264

    companion object {
        /**
         * Both codecs off, every other field at its default.
         */
        val LEGACY = CodecChoiceSwitches(hevc = false, h264 = false)
    }
}
