package com.example.bluetoothtest

/** Effect: cancel the timer of [kind] armed by [Arm]; nothing happens if it is not armed. */
data class Cancel(val kind: TimerKind) : AttemptEffect
