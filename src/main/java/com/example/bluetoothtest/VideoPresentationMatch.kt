/*
 * Enumerates six presentation match outcomes as a plain enum without fields or behavior.
 */
package com.example.bluetoothtest

enum class VideoPresentationMatch {
    RECORDED,
    MATCHED,
    UNMATCHED,
    AMBIGUOUS,
    DUPLICATE,
    STALE_GENERATION,
}
