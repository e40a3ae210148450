/*
 * Classifies a store problem as either corrupt data or temporary.
 */
package com.example.bluetoothtest

enum class StoreProblem {
    CORRUPT,
    TEMPORARY
}
