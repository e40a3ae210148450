package com.example.bluetoothtest

/**
 * The release number and ABI that a release build's versionCode carries: versionCode =
 * release number × 10 + ABI digit (0 universal, 1 armeabi-v7a, 2 arm64-v8a).
 */
object ReleaseNumber {
    private val ABIS = listOf("universal", "armeabi-v7a", "arm64-v8a")

    /**
     * The release number in [versionCode], or null for a code that carries none (below 10, or
     * beyond what a [BuildTag] holds). An ABI digit no build uses still leaves the release number.
     */
    fun fromVersionCode(versionCode: Long): Int? =
        (versionCode / 10).takeIf { it in 1 until 0x8000 }?.toInt()

    /** The ABI digit of [versionCode]. */
    fun abiDigit(versionCode: Long): Int = (versionCode % 10).toInt()

    /** The ABI name of [digit], or null for a digit no build uses. */
    fun abiName(digit: Int): String? = ABIS.getOrNull(digit)
}
