package com.example.bluetoothtest

/** Injected scheduling seam. */
fun interface TickScheduler { fun postDelayed(delayMs: Long, task: Runnable) }
