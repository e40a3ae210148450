/*
 * Declares a plain two-value enum, RECORD and PREVIEW, with no other members.
 */
package com.example.bluetoothtest

enum class CameraTemplate { RECORD, PREVIEW }
