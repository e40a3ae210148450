package com.example.bluetoothtest

/** Parsed Picture Parameter Set fields (PPS id, SPS id, slice-header layout). */
class PpsInfo(val id: Int, val spsId: Int, val numExtraSliceHeaderBits: Int)
