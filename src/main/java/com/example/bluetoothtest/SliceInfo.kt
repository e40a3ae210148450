package com.example.bluetoothtest

/**
 * Slice-header info: the referenced PPS id and whether the slice is intra.
 */
class SliceInfo(val ppsId: Int, val intra: Boolean)
