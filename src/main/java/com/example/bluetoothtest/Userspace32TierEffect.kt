package com.example.bluetoothtest

/** Describes the effect of the 32-bit userspace tier. */
data object Userspace32TierEffect : DevicePolicyEffect {
    /**
     * Built from MAX_NATIVE_THREADS, so the text follows the constant.
     */
    override fun describe(): String =
        "at most ${Userspace32Tier.MAX_NATIVE_THREADS} libaom threads " +
            "and MediaCodec preferred when the process is 32-bit"
}
