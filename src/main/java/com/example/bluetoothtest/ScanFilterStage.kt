package com.example.bluetoothtest

/** Which stage of the filter fallback ladder the scan is in: [FILTERED] uses the hardware
 *  filter, [SOFTWARE] filters results in software. */
enum class ScanFilterStage { FILTERED, SOFTWARE }
