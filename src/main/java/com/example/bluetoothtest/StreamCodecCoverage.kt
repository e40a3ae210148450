package com.example.bluetoothtest

/**
 * Codec ids 2 and 4 form the universal codec set.
 */
internal object StreamCodecCoverage {
    val UNIVERSAL = setOf(2, 4)

    /**
     * Efficiency class of a codec id:
     * 0 -> codec 3; 1 -> codecs 2 and 5; 2 -> any other codec.
     */
    fun efficiencyClass(codecId: Int) = when (codecId) {
        // Codec 4 is in UNIVERSAL but is not listed here, so it falls to class 2.
        2, 5 -> 1
        3 -> 0
        else -> 2
    }
}
