/*
 * Supplies the current SystemClock.elapsedRealtime reading in milliseconds; because it is
 * monotonic since boot, differences between readings are unaffected by wall-clock changes.
 */
package com.example.bluetoothtest

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object MainActivityResumeTimer : FunctionReferenceImpl(0, SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
