package com.example.bluetoothtest

/**
 * Capability facts for a probed encoder.
 */
data class EncoderBenchCaps(
    /** Encoder name. */
    val encoderName: String,
    /** Codec MIME. */
    val mime: String,
    /** Whether the encoder is hardware-backed. */
    val hardware: Boolean,
    /** Native libaom encoder. */
    val nativeLibaom: Boolean,
    /** Mode values this encoder accepts. */
    val supportedModes: Set<Int>,
    /** Default mode, if reported. */
    val defaultMode: Int?,
    /** Whether size-and-rate is supported, or null if unknown. */
    val sizeAndRateSupported: Boolean?,
    /** Whether the intra-refresh feature is supported, or null if unknown. */
    val intraRefreshFeature: Boolean?,
    /** Native libvpx encoder. */
    val nativeLibvpx: Boolean = false,
) {
    /** True for a native libaom or libvpx encoder. */
    val native: Boolean get() = nativeLibaom || nativeLibvpx
}
