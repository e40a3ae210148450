package com.example.bluetoothtest

/** A timer of the given [kind] fired. gen = the generation the timer was armed under; lateMs = wall-clock overshoot beyond the timer's delay. */
data class TimerFired(override val gen: Long, val kind: TimerKind, val lateMs: Long) : AttemptEvent
