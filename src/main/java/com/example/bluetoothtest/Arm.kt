package com.example.bluetoothtest

/** Effect: arm the timer of [kind] to fire after [ms] milliseconds. */
internal data class Arm(val kind: TimerKind, val ms: Long) : AttemptEffect
