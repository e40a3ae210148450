package com.example.bluetoothtest

/** A rectangle in the PiP viewport's coordinates, where the PiP pane can legally sit. */
data class CallPipArea(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * These midpoints split the area into the quadrants that snapCorner chooses between.
     */
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
