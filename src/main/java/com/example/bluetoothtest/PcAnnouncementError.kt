/*
 * Failure categories for decoding; Fields covers a missing GATT bit or set reserved bits.
 */
package com.example.bluetoothtest

enum class PcAnnouncementError { Length, Version, Kind, Fields }
