/*
 * Two-value choice between isolated and in-process decoding, without attached data.
 */
package com.example.bluetoothtest

enum class DecodeMode { ISOLATED, IN_PROCESS }
