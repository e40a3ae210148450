package com.example.bluetoothtest

/**
 * Warning level for a file, from none to dangerous.
 */
enum class WarnLevel {
    /**
     * Declared from least to most severe; ordinal and compareTo follow that order.
     */
    NONE,
    GENERAL,
    DANGEROUS,
}
