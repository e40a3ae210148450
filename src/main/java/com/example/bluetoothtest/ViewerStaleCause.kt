/*
 * Causes for a stale viewer picture, each with a lowercase label.
 */
package com.example.bluetoothtest

enum class ViewerStaleCause(val label: String) {
    NONE("none"),
    NO_FRAMES("no_frames"),
    LINK_LOST("link_lost"),
}
