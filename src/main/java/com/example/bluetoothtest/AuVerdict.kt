package com.example.bluetoothtest

/**
 * The normalizer's ruling on one outbound Access Unit.
 */
sealed class AuVerdict {
    /**
     * [keyFrame] true for an IDR Access Unit. [activated] non-null only when this AU carried
     * parameter sets to activate. [unusual] the passing AU's informational audit hits.
     */
    class Accept(
        val accessUnit: ByteArray,
        val keyFrame: Boolean,
        val activated: ParameterSets?,
        val unusual: List<Pair<String, Long>>,
    ) : AuVerdict()

    /**
     * Refuses one Access Unit. Besides the refusing rule and NAL type, [keyFrame] records whether
     * the refused AU was IDR.
     */
    class Reject(
        val rule: Int,      // the rule number that refused the AU
        val nalType: Int,   // the NAL type that triggered the refusal
        val bytes: Int,     // size of the refused AU
        val reason: String,
        /** True for an IDR Access Unit. */
        val keyFrame: Boolean,
    ) : AuVerdict()

    /**
     * Tells the owner to close the connection, for [reason].
     */
    class Close(val reason: String) : AuVerdict()
}
