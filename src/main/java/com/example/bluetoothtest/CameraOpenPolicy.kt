package com.example.bluetoothtest

import java.util.Locale

/**
 * The pure policy deciding whether a camera-open error is retried or
 * reported.
 *
 * This object decides; it does not touch the camera service, which is what
 * makes the policy testable on the JVM.
 */
internal object CameraOpenPolicy {
    /**
     * Same values as CameraDevice.StateCallback's ERROR_* codes; declaring them here keeps this
     * object free of Android classes.
     */
    const val ERROR_CAMERA_IN_USE = 1
    const val ERROR_MAX_CAMERAS_IN_USE = 2
    const val ERROR_CAMERA_DISABLED = 3
    const val ERROR_CAMERA_DEVICE = 4
    const val ERROR_CAMERA_SERVICE = 5

    /** How many retries an in-use error may get per streak. */
    internal const val IN_USE_RETRIES = 3

    /** Wait before retrying an in-use error. */
    internal const val IN_USE_RETRY_DELAY_MS = 500L

    /** How many reopens a device or service fault may get per streak. */
    internal const val DEVICE_RETRIES = 1

    /** Wait before reopening after a device or service fault. */
    internal const val DEVICE_RETRY_DELAY_MS = 1_000L

    /** The whole retry streak's budget. */
    internal const val BUDGET_MS = 10_000L

    /** Classify [code]; anything unrecognized is [CameraOpenErrorKind.UNKNOWN]. */
    fun classify(code: Int): CameraOpenErrorKind = when (code) {
        ERROR_CAMERA_IN_USE -> CameraOpenErrorKind.IN_USE
        ERROR_MAX_CAMERAS_IN_USE -> CameraOpenErrorKind.MAX_IN_USE
        ERROR_CAMERA_DISABLED -> CameraOpenErrorKind.DISABLED
        ERROR_CAMERA_DEVICE -> CameraOpenErrorKind.DEVICE
        ERROR_CAMERA_SERVICE -> CameraOpenErrorKind.SERVICE
        else -> CameraOpenErrorKind.UNKNOWN
    }

    /**
     * Decide what to do about [code].
     *
     * @param attemptsSoFar how many retries this streak has already spent
     *  on this kind of error.
     * @param elapsedMs how long this streak has been retrying.
     * @param enabled whether retrying is allowed at all.
     */
    fun decide(
        code: Int,
        attemptsSoFar: Int,
        elapsedMs: Long,
        enabled: Boolean = true,
    ): CameraOpenDecision {
        val kind = classify(code)
        val report = "Camera error $code"
        // With retrying off, every kind reports without closing first, device and service faults
        // included.
        if (!enabled) {
            return CameraOpenDecision(kind, retryDelayMs = null, closeFirst = false, report)
        }
        return when (kind) {
            CameraOpenErrorKind.IN_USE,
            CameraOpenErrorKind.MAX_IN_USE,
            -> {
                // Both share the same retry and the same message.
            if (attemptsSoFar < IN_USE_RETRIES && elapsedMs + IN_USE_RETRY_DELAY_MS <= BUDGET_MS) {
                    CameraOpenDecision(
                        kind,
                        IN_USE_RETRY_DELAY_MS,
                        closeFirst = false,
                        "$report (camera in use by another app); retrying",
                    )
                } else {
                    CameraOpenDecision(
                        kind,
                        retryDelayMs = null,
                        closeFirst = false,
                        "$report: the camera is in use by another app or too many cameras are open.",
                    )
                }
            }
            CameraOpenErrorKind.DISABLED -> CameraOpenDecision(
                kind,
                retryDelayMs = null,
                closeFirst = false,
                "$report: camera access is blocked by device policy or the camera privacy toggle.",
            )
            CameraOpenErrorKind.DEVICE,
            CameraOpenErrorKind.SERVICE,
            -> {
                // The one case that closes the camera first.
                if (attemptsSoFar < DEVICE_RETRIES && elapsedMs + DEVICE_RETRY_DELAY_MS <= BUDGET_MS) {
                    CameraOpenDecision(
                        kind,
                        retryDelayMs = DEVICE_RETRY_DELAY_MS,
                        closeFirst = true,
                        "$report (camera ${kind.name.lowercase(Locale.ROOT)} fault); reopening once",
                    )
                } else {
                    // closeFirst stays true when giving up, so the faulted camera is closed before
                    // the error is reported.
                    CameraOpenDecision(
                        kind,
                        retryDelayMs = null,
                        closeFirst = true,
                        "$report: the camera reported a ${kind.name.lowercase(Locale.ROOT)} fault.",
                    )
                }
            }
            CameraOpenErrorKind.UNKNOWN -> CameraOpenDecision(
                kind,
                retryDelayMs = null,
                closeFirst = false,
                report,
            )
        }
    }

    /** One benchmark line for a single open attempt. */
    fun benchmarkLine(
        decision: CameraOpenDecision,
        code: Int,
        attempt: Int,
        elapsedMs: Long,
    ): String {
        // A null delay is what marks a report; a retry prints, for example, retry_in_500ms.
        val action = decision.retryDelayMs?.let { "retry_in_${it}ms" } ?: "report"
        return "BENCHMARK camera_open_retry: code=$code | kind=${decision.kind} | attempt=$attempt" +
            " | elapsedMs=$elapsedMs | action=$action | closeFirst=${decision.closeFirst}"
    }
}
