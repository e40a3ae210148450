@file:JvmName("DecoderFormatTrackerKt")

package com.example.bluetoothtest

/** a discontinuity key frame is a planned size change unless recovery is already running */
internal fun isPlannedSizeChange(discontinuityKeyFrame: Boolean, alreadyRecovering: Boolean) =
    discontinuityKeyFrame && !alreadyRecovering
