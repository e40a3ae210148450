package com.example.bluetoothtest

import android.os.SystemClock

/** Clock for the seek search: milliseconds since boot. */
internal fun SystemClockElapsedRealtime(): Long = SystemClock.elapsedRealtime()
