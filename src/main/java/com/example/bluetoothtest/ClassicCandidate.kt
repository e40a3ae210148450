package com.example.bluetoothtest

/**
 * A Classic peer candidate paired with how it was found.
 */
internal data class ClassicCandidate<T>(val device: T, val kind: ClassicCandidateKind)
