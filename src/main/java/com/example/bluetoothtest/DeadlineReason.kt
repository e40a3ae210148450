package com.example.bluetoothtest

/** Kind of deadline that fired. */
enum class DeadlineReason { LIVENESS, PROGRESS, TOTAL }
