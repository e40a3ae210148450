package com.example.bluetoothtest

/**
 * Provenance status of a policy value.
 */
enum class PolicySourceStatus { OFFICIAL, PARTIAL, EVIDENCE_ONLY }
