package com.example.bluetoothtest

/**
 * Outcome of admitting a seek: accepted for an owner with a time allowance, or refused with a
 * reason and detail.
 */
sealed class SeekAdmission {
    /**
     * The class is sealed, so a when over Accept and Refuse needs no else branch.
     */
    class Accept(val owner: Any, val allowanceMs: Long) : SeekAdmission()

    class Refuse(val reason: RelaySetupFailure, val detail: String) : SeekAdmission()
}
