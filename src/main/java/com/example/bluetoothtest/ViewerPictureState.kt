/*
 * Phases of the viewer's picture, each carrying a lowercase label string.
 */
package com.example.bluetoothtest

enum class ViewerPictureState(val label: String) {
    WAITING("waiting"),
    LIVE("live"),
    STALE("stale"),
    PAUSED("paused"),
    ENDED("ended"),
}
