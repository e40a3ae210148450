package com.example.bluetoothtest

/** Band choice for one group creation attempt. */
enum class GroupBandAttempt { BAND_5GHZ, BAND_AUTO }
