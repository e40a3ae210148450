package com.example.bluetoothtest

/**
 * What to do about a camera-open failure.
 *
 * @param kind the classified failure.
 * @param retryDelayMs how long to wait before retrying, or `null` to give
 *  up and report.
 * @param closeFirst whether the camera must be closed before going on.
 * @param message the user-facing error.
 */
internal data class CameraOpenDecision(
    val kind: CameraOpenErrorKind,
    val retryDelayMs: Long?,
    val closeFirst: Boolean,
    val message: String,
)
