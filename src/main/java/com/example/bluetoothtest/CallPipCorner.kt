package com.example.bluetoothtest

/** The four corners a call's picture-in-picture pane snaps between. */
enum class CallPipCorner {
    /**
     * snapCorner maps each quadrant of the placement area to the matching constant.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
}
