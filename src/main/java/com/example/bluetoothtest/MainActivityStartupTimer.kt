/*
 * Zero-argument function that reads SystemClock.elapsedRealtime, the milliseconds since boot,
 * fresh on every call rather than caching a value.
 */
package com.example.bluetoothtest

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object MainActivityStartupTimer : FunctionReferenceImpl(0, SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
