/*
 * Decides when a proximity reading counts as near, and whether the user's camera should then be
 * paused.
 */
package com.example.bluetoothtest

object ProximityCameraPausePolicy {
    const val NEAR_CM = 5f

    fun isNear(distanceCm: Float, maximumRangeCm: Float): Boolean {
        // A non-positive sensor range falls back to 5 cm; a 1 cm range makes only readings below 1
        // cm near.
        val threshold = minOf(NEAR_CM, maximumRangeCm.takeIf { it > 0f } ?: NEAR_CM)
        return distanceCm < threshold
    }

    fun shouldPause(
        enabled: Boolean,
        userCameraOn: Boolean,
        earpiece: Boolean,
        near: Boolean
    ): Boolean = enabled && userCameraOn && earpiece && near
}
