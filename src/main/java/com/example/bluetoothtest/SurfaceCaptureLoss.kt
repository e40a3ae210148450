package com.example.bluetoothtest

/**
 * Encoder-input loss accounting for the Surface capture path. The counters are
 * written from the capture thread and read from others, so they are volatile.
 */
internal class SurfaceCaptureLoss {
    /**
     * Volatile makes values visible, but ++ is not atomic: the on* methods must be called from the
     * capture thread only.
     */
    @Volatile var lostBuffers: Int = 0
        private set
    @Volatile var failedCaptures: Int = 0
        private set
    @Volatile var flushedCaptures: Int = 0
        private set
    @Volatile var failedWithImage: Int = 0
        private set

    /** Total capture-side losses = what the periodic line reports as capture drops. */
    val drops: Int get() = lostBuffers + failedCaptures

    /**
     * Losses on other targets are ignored and never counted.
     */
    fun onBufferLost(encoderTarget: Boolean) {
        if (encoderTarget) lostBuffers++
    }

    /**
     * @param flushed the failed capture was a flushed buffer.
     * @param imageCaptured an image was captured before the capture failed.
     */
    fun onCaptureFailed(flushed: Boolean, imageCaptured: Boolean) {
        // Flushed and image-captured are subcounts of failed captures and may both apply: one
        // failure with both flags gives 1, 1, 1.
        failedCaptures++
        if (flushed) flushedCaptures++
        if (imageCaptured) failedWithImage++
    }

    /** Field to append to the periodic line. */
    fun periodicField(): String = ", capture drops ${drops}"

    /** The FINAL summary line with the per-cause loss counts. */
    fun finalLine(): String = "Encoder input FINAL: capture drops $drops, surface path, " +
        "lost buffers $lostBuffers, failed captures $failedCaptures " +
        "(flushed $flushedCaptures, image captured $failedWithImage)"
}
