@file:JvmName("ScanRenewalKt")

package com.example.bluetoothtest

import android.util.Log

/** Tagged log line (debug builds get the BENCHMARK prefix). */
fun scanLog(line: String) {
    // The fixed tag keeps every scan line under one log filter.
    Log.i("BluetoothVideo", if (BuildConfig.DEBUG) "BENCHMARK $line" else line)
}
