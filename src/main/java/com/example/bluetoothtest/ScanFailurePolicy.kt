/*
 * Turns ScanCallback error codes into a recovery action, a retry delay from a ScanRecoveryBackoff
 * and a give-up flag. It also supplies readable names and user messages. step is the entry point:
 * it calls action, then asks the backoff for a delay unless the action is REPORT.
 */
package com.example.bluetoothtest

object ScanFailurePolicy {
    const val ALREADY_STARTED =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED
    const val APPLICATION_REGISTRATION_FAILED =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
    const val INTERNAL_ERROR =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR
    const val FEATURE_UNSUPPORTED =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED
    const val OUT_OF_HARDWARE_RESOURCES =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES
    const val SCANNING_TOO_FREQUENTLY =
        android.bluetooth.le.ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY

    /**
     * ALREADY_STARTED restarts and FEATURE_UNSUPPORTED reports. Every other code, including
     * unrecognized ones, backs off.
     */
    fun action(errorCode: Int): ScanFailureAction = when (errorCode) {
        ALREADY_STARTED -> ScanFailureAction.RESTART
        FEATURE_UNSUPPORTED -> ScanFailureAction.REPORT
        APPLICATION_REGISTRATION_FAILED,
        INTERNAL_ERROR,
        OUT_OF_HARDWARE_RESOURCES,
        SCANNING_TOO_FREQUENTLY,
        -> ScanFailureAction.BACK_OFF
        else -> ScanFailureAction.BACK_OFF
    }

    /**
     * REPORT returns delay -1 with gaveUp true and never calls the backoff. RESTART and BACK_OFF
     * both ask it for nextDelayMs.
     */
    fun step(
        errorCode: Int,
        backoff: ScanRecoveryBackoff,
        continuous: Boolean,
    ): ScanRecoveryStep {
        val chosen = action(errorCode)
        if (chosen == ScanFailureAction.REPORT) {
            return ScanRecoveryStep(chosen, -1L, true)
        }
        val delayMs = backoff.nextDelayMs()
        // Only continuous scans give up, once the delay reaches capMs; with a cap of 60000, a
        // delay of 60000 gives up while 30000 does not.
        val gaveUp = continuous && delayMs >= backoff.capMs
        return ScanRecoveryStep(chosen, delayMs, gaveUp)
    }

    /**
     * Unrecognized codes are named "unknown".
     */
    fun name(errorCode: Int): String = when (errorCode) {
        ALREADY_STARTED -> "already_started"
        APPLICATION_REGISTRATION_FAILED -> "application_registration_failed"
        INTERNAL_ERROR -> "internal_error"
        FEATURE_UNSUPPORTED -> "feature_unsupported"
        OUT_OF_HARDWARE_RESOURCES -> "out_of_hardware_resources"
        SCANNING_TOO_FREQUENTLY -> "scanning_too_frequently"
        else -> "unknown"
    }

    /**
     * Only FEATURE_UNSUPPORTED gets specific wording; both messages include the raw code.
     */
    fun userMessage(errorCode: Int): String = if (errorCode == FEATURE_UNSUPPORTED) {
        "This phone's Bluetooth does not support the BLE scan the app needs (code $errorCode)."
    } else {
        "BLE scan failed (code $errorCode)."
    }
}
