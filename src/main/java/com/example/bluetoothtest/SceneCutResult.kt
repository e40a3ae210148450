package com.example.bluetoothtest

/**
 * One frame's scene-cut verdict. [cut] is the threshold crossing; [detailRise]
 * tells whether the new picture is more detailed than the previous one.
 */
data class SceneCutResult(
    val cut: Boolean,
    val detailRise: Boolean,
    val changedFraction: Double,
    val meanDelta: Double,
    val recentMedianDelta: Double,
    val detail: Double,
    val previousDetail: Double,
)
