package com.example.bluetoothtest

/**
 * Picks the display size to use.
 *
 * Anything below [MIN_PX] on either real axis is treated as a bogus
 * transient size and the fallback dimensions are used instead.
 */
object DisplaySizeGuard {
    const val MIN_PX = 100

    /**
     * Both axes must be at least MIN_PX. For example, 1080x99 falls back, while 1080x100 is kept.
     */
    fun effective(
        realWidth: Int,
        realHeight: Int,
        fallbackWidth: Int,
        fallbackHeight: Int,
    ): Pair<Int, Int> =
        if (realWidth < MIN_PX || realHeight < MIN_PX) {
            fallbackWidth to fallbackHeight
        } else {
            realWidth to realHeight
        }
}
