package com.example.bluetoothtest

/** One citation behind a policy claim. */
data class PolicySource(val kind: PolicySourceKind, val reference: String, val note: String)
