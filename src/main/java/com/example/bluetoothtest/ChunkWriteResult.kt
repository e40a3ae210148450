/*
 * Four named results as one closed type for exhaustive when checks.
 */
package com.example.bluetoothtest

enum class ChunkWriteResult { ACCEPTED, DUPLICATE, POISONED, UNKNOWN_BUNDLE }
