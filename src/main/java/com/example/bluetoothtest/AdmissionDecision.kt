package com.example.bluetoothtest

/** Admission outcome, with the reserved and the available kbps. */
data class AdmissionDecision(val admitted: Boolean, val reservedKbps: Int, val availableKbps: Int)
